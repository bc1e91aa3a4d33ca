package com.pr.itsolutions.geoaid.types;

/** One of the three samples of a layer while the sample pager edits it. */
public class ProbeHolder {
    public int nrProby;
    /**
     * Each holder mirrors one of the three sample sets of QuabebexLayer: proba, nr_proby,
     * typProby, probaStrop and probaSpag.
     */
    public int typProby;
    public String proba;
    public Double probaStrop;
    public Double probaSpag;
}
