/*
 * Plain holder for an id, name and avatar string, with no parsing.
 */
package com.weldedor.app.model;

public class Fans {

    public String id;
    public String name;
    public String avatar;
}
