package com.sylero.pathfinder.location;

/**
 * A circle (group) as stored under Circles/<id> and Users/<uid>/myCircles/<id>.
 */
public class Circle {
    public String id;
    public String name;
    public String type; // "Family" or "Company"
    public String generatedBy; // uid of the creator
    public long createdAt;
    public int limit;
    public boolean isShowEachOther;

    /**
     * Database reads fill the public fields through this empty constructor. A missing child keeps
     * the Java default.
     */
    public Circle() {
    }
}
