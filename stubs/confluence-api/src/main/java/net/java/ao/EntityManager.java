// Stand-in for the host's ActiveObjects EntityManager (named only as a return type).
package net.java.ao;

public interface EntityManager {
}
