package com.pr.itsolutions.geoaid.types;

/** One drilling-fluid addition of a core and its amount in litres. */
public class WasherAddition {
    /**
     * Defaults to "" rather than null.
     */
    public String name = "";
    public double liters;
}
