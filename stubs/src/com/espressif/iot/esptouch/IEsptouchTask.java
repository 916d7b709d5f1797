/* Stand-in for the Esptouch library (not served by Maven Central): a smart-config run. */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
