/* Stand-in for the Esptouch library (not served by Maven Central): told of each device found. */
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
