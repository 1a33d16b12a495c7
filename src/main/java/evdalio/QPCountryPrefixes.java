/*
 * Maps international dialling prefixes to country names and finds which prefix starts a given
 * phone number. getInstance builds one shared object on its first call, and its private
 * constructor fills the static table. Callers pass a raw number to getPrefix, which normalises it
 * with clearNumber and tests its first one, two and three digits against the table. The prefix it
 * returns is then given to getCountry for the name. clearNumber is static and needs no instance,
 * but getPrefix and getCountry read the table, which holds nothing until getInstance has run once.
 */
package evdalio;

import java.util.Hashtable;

public class QPCountryPrefixes {
    /**
     * Raw Hashtable keyed by prefix strings of one to three digits, with country names as values.
     * getCountry casts each value back to String on read.
     */
    private static Hashtable prefixes = new Hashtable();
    /**
     * Stays null until the first getInstance call, so the table is filled lazily.
     */
    private static QPCountryPrefixes instance = null;
    
    /**
     * Private, so getInstance is the only way to build an object, and the table is filled only
     * when that happens.
     */
    private QPCountryPrefixes(){
        fillPrefixes();
    }
    
    /**
     * The first call creates and stores the instance. Every later call returns that same object,
     * so fillPrefixes runs once per stored instance.
     */
    public static QPCountryPrefixes getInstance(){
        if(instance == null)
            instance = new QPCountryPrefixes();
        
        return instance;
    }
    
    /**
     * Returns the prefix for the given mobile phone number, or NULL if no valid prefix is found
     * 
     * @param number 
     * @return prefix
     */
    public String getPrefix(String number) {
        // Keeps null when no tested length matches, which is the documented "not found" result.
        String prefix = null;
        
        // Strips one leading separator and the international zeros before matching. A null number
        // fails inside clearNumber with a NullPointerException from startsWith.
        number = clearNumber(number);
        
        // The i<=len bound keeps substring inside short numbers, so an empty cleared number skips
        // the loop and returns null.
        int len = number.length();
        
        //Prefix can be 1, 2 or 3 digits; so test
        for(int i=1; i<4 && i<=len; i++) {
            // The shortest matching key wins. For example, "+4420..." clears to "4420...": "4"
            // misses, "44" hits, and the loop stops there. A number starting with "1" always
            // returns "1", however it continues.
            prefix = number.substring(0, i);
            if(prefixes.get(prefix) != null) {
                break;
            }

            // Reset so that a failed three-digit attempt does not leak out as a result when the
            // loop ends.
            prefix = null;
        }
        
        return prefix;
    }
    
    /**
     * Returns the country matching the given prefix
     * @param prefix
     * @return country
     */
    public String getCountry(String prefix) {
        // An unknown prefix yields the empty string rather than null. A null prefix, which
        // getPrefix returns on no match, makes Hashtable.get throw NullPointerException, so
        // callers must check the prefix first.
        String country       = "";
        
        if(prefixes.get(prefix) != null) {
            // Second lookup of the same key. The cast holds because fillPrefixes stores only
            // String values.
            country = (String)prefixes.get(prefix);
        }

        return country;
    }
    
    /**
     * Removes a leading +, -, . or , and then the 00 or 0 prefixes and returns the cleared mobile phone number
     * @param number
     * @return number
     */
    public static String clearNumber(String number) {
        // Removes at most one leading separator character. "+0044..." becomes "0044...", but
        // "++44" keeps one "+", and getPrefix then finds no key because every key is digits only.
        if( number.startsWith("+") || 
            number.startsWith("-") || 
            number.startsWith(".") || 
            number.startsWith(",")) {
            number = number.substring(1);
        }
        
        // "00" is tested before "0" so that "0044" loses both zeros rather than one. The else-if
        // removes at most two zeros, so "00044" still keeps a leading "0". Spaces and inner
        // separators are left in place.
        if( number.startsWith("00")) {
            number = number.substring(2);
        }
        else if( number.startsWith("0")) {
            number = number.substring(1);
        }
        
        return number;
    }
    
    /**
     * A later put with an existing key replaces the earlier value, so the last entry per key
     * decides the country. "1" maps to "USA", "7" to "Russia", "242" to "Congo", "246" to "Diego
     * Garcia", "264" to "Namibia", "268" to "Swaziland" and "269" to "Mayotte Islands". Reordering
     * these lines changes which country getCountry reports.
     */
    private void fillPrefixes(){
        // Every key has one to three digits, matching the lengths getPrefix tries. Because
        // getPrefix stops at the shortest match, a three-digit key whose first one or two digits
        // are also a key is never returned by it. That applies to "441" behind "44", "649" behind
        // "64", "664" behind "66", "868" and "869" behind "86", and "758", "767" and "787" behind
        // "7". getCountry still answers for those keys when called with them directly.
        prefixes.put("355", "Albania");
        prefixes.put("213", "Algeria");
        prefixes.put("376", "Andorra");
        prefixes.put("244", "Angola");
        prefixes.put("264", "Anguilla");
        prefixes.put("268", "Antigua and Barbuda");
        prefixes.put("54", "Argentina");
        prefixes.put("374", "Armenia");
        prefixes.put("297", "Aruba");
        prefixes.put("247", "Ascension Island");
        prefixes.put("61", "Australia");
        prefixes.put("43", "Austria");
        prefixes.put("994", "Azerbaijan");
        prefixes.put("242", "Bahamas");
        prefixes.put("973", "Bahrain");
        prefixes.put("880", "Bangladesh");
        prefixes.put("246", "Barbados");
        prefixes.put("375", "Belarus");
        prefixes.put("32", "Belgium");
        prefixes.put("501", "Belize");
        prefixes.put("229", "Benin");
        // Shadowed by "44" in getPrefix, so a number starting "441" resolves to "44".
        prefixes.put("441", "Bermuda");
        prefixes.put("975", "Bhutan");
        prefixes.put("591", "Bolivia");
        prefixes.put("387", "Bosnia");
        prefixes.put("267", "Botswana");
        prefixes.put("55", "Brazil");
        prefixes.put("673", "Brunei");
        prefixes.put("359", "Bulgaria");
        prefixes.put("226", "Burkina Faso");
        prefixes.put("257", "Burundi");
        prefixes.put("855", "Cambodia");
        prefixes.put("237", "Cameroon");
        // Overwritten later by the "1" entry, and every number whose cleared form begins with "1"
        // matches this single-digit key.
        prefixes.put("1", "Canada");
        prefixes.put("238", "Cape Verde Islands");
        prefixes.put("345", "Cayman Islands");
        prefixes.put("236", "Central Africa Republic");
        prefixes.put("235", "Chad");
        prefixes.put("56", "Chile");
        prefixes.put("86", "China");
        prefixes.put("57", "Columbia");
        prefixes.put("269", "Comoros Island");
        prefixes.put("242", "Congo");
        prefixes.put("682", "Cook Islands");
        prefixes.put("506", "Costa Rica");
        prefixes.put("385", "Croatia");
        prefixes.put("53", "Cuba");
        prefixes.put("357", "Cyprus");
        prefixes.put("420", "Czech Republic");
        prefixes.put("243", "Democratic Republic of Congo (Zaire)");
        prefixes.put("45", "Denmark");
        prefixes.put("246", "Diego Garcia");
        prefixes.put("253", "Djibouti");
        // Shadowed by the single-digit key "7", as are "758" and "787". getPrefix returns "7" for
        // any cleared number starting with 7.
        prefixes.put("767", "Dominica Islands");
        prefixes.put("809", "Dominican Republic");
        prefixes.put("593", "Ecuador");
        prefixes.put("20", "Egypt");
        prefixes.put("503", "El Salvador");
        prefixes.put("240", "Equatorial Guinea");
        prefixes.put("291", "Eritrea");
        prefixes.put("372", "Estonia");
        prefixes.put("251", "Ethiopia");
        prefixes.put("298", "Faeroe Islands");
        prefixes.put("500", "Falkland Islands");
        prefixes.put("679", "Fiji Islands");
        prefixes.put("358", "Finland");
        prefixes.put("33", "France");
        prefixes.put("594", "French Guiana");
        prefixes.put("689", "French Polynesia");
        prefixes.put("241", "Gabon");
        prefixes.put("995", "Georgia");
        prefixes.put("49", "Germany");
        prefixes.put("233", "Ghana");
        prefixes.put("350", "Gibraltar");
        prefixes.put("30", "Greece");
        prefixes.put("299", "Greenland");
        prefixes.put("473", "Grenada");
        prefixes.put("590", "Guadeloupe");
        prefixes.put("671", "Guam");
        prefixes.put("502", "Guatemala");
        prefixes.put("245", "Guinea Bissau");
        prefixes.put("224", "Guinea Republic");
        prefixes.put("592", "Guyana");
        prefixes.put("509", "Haiti");
        prefixes.put("504", "Honduras");
        prefixes.put("852", "Hong Kong");
        prefixes.put("36", "Hungary");
        prefixes.put("354", "Iceland");
        prefixes.put("91", "India");
        prefixes.put("62", "Indonesia");
        prefixes.put("98", "Iran");
        prefixes.put("964", "Iraq");
        prefixes.put("353", "Ireland");
        prefixes.put("972", "Israel");
        prefixes.put("39", "Italy");
        prefixes.put("225", "Ivory Coast");
        prefixes.put("876", "Jamaica");
        prefixes.put("81", "Japan");
        prefixes.put("962", "Jordan");
        // Replaced by the later "7" entry, so getCountry("7") gives the value stored last.
        prefixes.put("7", "Kazakhstan");
        prefixes.put("254", "Kenya");
        prefixes.put("686", "Kiribati");
        prefixes.put("850", "Korea, North");
        prefixes.put("82", "Korea, South");
        prefixes.put("965", "Kuwait");
        prefixes.put("996", "Kyrgyzstan");
        prefixes.put("856", "Laos");
        prefixes.put("371", "latvia");
        prefixes.put("961", "Lebanon");
        prefixes.put("266", "Lesotho");
        prefixes.put("231", "Liberia");
        prefixes.put("218", "Libya");
        prefixes.put("423", "Liechtenstein");
        prefixes.put("370", "Lithuania");
        prefixes.put("352", "Luxembourg");
        prefixes.put("853", "Macau");
        prefixes.put("389", "Macedonia (Fyrom)");
        prefixes.put("261", "Madagascar");
        prefixes.put("265", "Malawi");
        prefixes.put("60", "Malaysia");
        prefixes.put("960", "Maldives Republic");
        prefixes.put("223", "Mali");
        prefixes.put("356", "Malta");
        prefixes.put("670", "Mariana Islands");
        prefixes.put("692", "Marshall Islands");
        prefixes.put("596", "Martinique");
        prefixes.put("230", "Mauritius");
        prefixes.put("269", "Mayotte Islands");
        prefixes.put("52", "Mexico");
        prefixes.put("691", "Micronesia");
        prefixes.put("373", "Moldova");
        prefixes.put("377", "Monaco");
        prefixes.put("976", "Mongolia");
        prefixes.put("664", "Montserrat");
        prefixes.put("212", "Morocco");
        prefixes.put("258", "Mozambique");
        prefixes.put("95", "Myanmar (Burma)");
        prefixes.put("264", "Namibia");
        prefixes.put("674", "Nauru");
        prefixes.put("977", "Nepal");
        prefixes.put("31", "Netherlands");
        prefixes.put("599", "Netherlands Antilles");
        prefixes.put("687", "New Caledonia");
        prefixes.put("64", "New Zealand");
        prefixes.put("505", "Nicaragua");
        prefixes.put("227", "Niger");
        prefixes.put("234", "Nigeria");
        prefixes.put("683", "Niue Island");
        prefixes.put("672", "Norfolk Island");
        prefixes.put("47", "Norway");
        prefixes.put("968", "Oman");
        prefixes.put("92", "Pakistan");
        prefixes.put("680", "Palau");
        prefixes.put("970", "Palestine");
        prefixes.put("507", "Panama");
        prefixes.put("675", "Papua New Guinea");
        prefixes.put("595", "Paraguay");
        prefixes.put("51", "Peru");
        prefixes.put("63", "Philippines");
        prefixes.put("48", "Poland");
        prefixes.put("351", "Portugal");
        prefixes.put("787", "Puerto Rico");
        prefixes.put("974", "Qatar");
        prefixes.put("262", "Reunion Island");
        prefixes.put("40", "Romania");
        prefixes.put("7", "Russia");
        prefixes.put("250", "Rwanda");
        prefixes.put("684", "Samoa (American)");
        prefixes.put("685", "Samoa (Western)");
        prefixes.put("378", "San Marino");
        prefixes.put("239", "Sao Tome & Principe");
        prefixes.put("966", "Saudi Arabia");
        prefixes.put("221", "Senegal");
        prefixes.put("381", "Serbia");
        prefixes.put("248", "Seychelles");
        prefixes.put("232", "Sierra Leone");
        prefixes.put("65", "Singapore");
        prefixes.put("421", "Slovak Republic");
        prefixes.put("386", "Slovenia");
        prefixes.put("677", "Solomon Islands");
        prefixes.put("252", "Somalia");
        prefixes.put("27", "South Africa");
        prefixes.put("34", "Spain");
        prefixes.put("94", "Sri Lanka");
        prefixes.put("290", "St Helena");
        prefixes.put("869", "St Kitts & Nevia");
        prefixes.put("758", "St Lucia");
        prefixes.put("249", "Sudan");
        prefixes.put("597", "Surinam");
        prefixes.put("268", "Swaziland");
        prefixes.put("46", "Sweden");
        prefixes.put("41", "Switzerland");
        prefixes.put("963", "Syria");
        prefixes.put("886", "Taiwan");
        prefixes.put("992", "Tajikistan");
        prefixes.put("255", "Tanzania");
        prefixes.put("66", "Thailand");
        prefixes.put("220", "The Gambia");
        prefixes.put("228", "Togo");
        prefixes.put("676", "Tonga");
        prefixes.put("868", "Trinidad & Tobago");
        prefixes.put("216", "Tunisia");
        prefixes.put("90", "Turkey");
        prefixes.put("993", "Turkmenistan");
        // Shadowed by "64" in getPrefix, so these numbers resolve to the two-digit key.
        prefixes.put("649", "Turks & Caicos Islands");
        prefixes.put("688", "Tuvalu");
        prefixes.put("256", "Uganda");
        prefixes.put("380", "Ukraine");
        prefixes.put("971", "United Arab Emirates");
        prefixes.put("44", "United Kingdom");
        prefixes.put("598", "Uruguay");
        // Last write for key "1", so this value is the one getCountry returns for it.
        prefixes.put("1", "USA");
        prefixes.put("998", "Uzbekistan");
        prefixes.put("678", "Vanuatu");
        prefixes.put("58", "Venezuela");
        prefixes.put("84", "Vietnam");
        prefixes.put("681", "Wallis & Futuna Islands");
        prefixes.put("967", "Yemen Arab Republic");
        prefixes.put("260", "Zambia");
        prefixes.put("263", "Zimbabwe");
    }
}
