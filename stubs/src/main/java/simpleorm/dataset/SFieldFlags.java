// Stand-in for the gateway host's record library (simpleorm): flags a field is declared with.
package simpleorm.dataset;

public enum SFieldFlags {
    /** The field is the record's primary key. */
    SPRIMARY_KEY
}
