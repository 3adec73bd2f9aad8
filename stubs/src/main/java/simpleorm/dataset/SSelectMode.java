// Stand-in for the gateway host's record library (simpleorm): which fields a query loads.
package simpleorm.dataset;

public enum SSelectMode {
    /** All fields. */
    SALL
}
