package com.pr.itsolutions.geoaid.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One soil of the downloaded dictionary: its PN names, its EC (ISO) names and fractions, and its
 * type ("sp", "nsp", "organiczne", ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionaryEntry {
    public String pn_full;
    public String pn_short;
    public String ec_full;
    public String ec_short;
    public String ec_fg;
    public String ec_fd1;
    public String ec_fd2;
    public String typ;
}
