/*
 * Lets an object expose an integer id and have one assigned.
 */
package de.torrono.backup.app.id;

public interface Identifiable
{
    int getId();
    void setId(int id);
}
