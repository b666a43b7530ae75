// Stand-in for the host's ActiveObjects Entity: a RawEntity with an int ID.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
