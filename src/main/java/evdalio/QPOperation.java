/*
 * A unit of work that QPOperationsList runs on its worker thread.
 */
package evdalio;

interface QPOperation
{
    void execute();
}
