/*
 * Declares an empty interface, the handler type that newVsm takes.
 */
package com.obsatec.streaming.vsm;

public interface VsmMessageHandler {

}
