/*
 * Runs queued QPOperation objects one at a time, in the order they were added, on a single thread
 * started by the constructor. addOperation appends an operation and wakes the thread. run executes
 * the operation at the head of the queue and removes it only after execute returns or throws, then
 * waits when the queue is empty. The inner loop drains the whole queue without checking running,
 * so abort takes effect only after the pending operations have finished.
 */
package evdalio;

import java.util.Vector;

class QPOperationsList
    implements Runnable
{
    private volatile boolean running = true;

    private final Vector operations = new Vector();
    
    
    QPOperationsList(String threadName)
    {
        Thread thread = new Thread(this);
        QPThreadsStack.setThreadName(thread.toString(), threadName);
        thread.start();
    }

    void addOperation(QPOperation nextOperation)
    {
        synchronized(this)
        {
            operations.addElement(nextOperation);
            notify();
        }
    }

    /**
     * running is volatile, so the worker sees the change. The notify wakes the worker if it is
     * blocked in wait.
     */
    void abort() {
        running = false;
        
        synchronized(this) {
            notify();
        }
    }

    public void run()
    {
        while(running)
        {
            while(operations.size() > 0) {
                QPOperation operation = null;
                synchronized(this)
                {
                    // The head is only read here and stays in the Vector while it executes, so
                    // addOperation can append at the same time.
                    operation = (QPOperation)operations.firstElement();
                }


                if(operation != null)
                {
                    // Exceptions are swallowed so that one failing operation does not stop the
                    // queue.
                    try {
                        operation.execute();
                    } catch(Exception e) {
                    }
                    synchronized(this)
                    {
                        // Index 0 is still the operation just executed, because this thread is the
                        // only one that removes elements.
                        operations.removeElementAt(0);
                    }
                }
            }

            // The size and the flag are checked again under the lock, so a notify from addOperation
            // or abort that arrives between the checks is not lost.
            synchronized(this) {
                if(operations.size() == 0 && running) {
                    try {
                        wait();
                    } catch(InterruptedException e)
                    {
                    }
                }
            }            
        }
    }
}
