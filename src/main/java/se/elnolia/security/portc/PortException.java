/*
 * Checked exception for port request failures, optionally carrying the underlying cause.
 */
package se.elnolia.security.portc;

public class PortException extends Exception {
    public PortException(String msg){
	super(msg);
    }
    
    public PortException(String msg, Throwable t){
	super(msg,t);
    }
}
