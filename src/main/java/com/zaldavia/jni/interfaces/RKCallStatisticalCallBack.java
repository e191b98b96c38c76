package com.zaldavia.jni.interfaces;

import org.webrtc.StatsReport;

/**
 * The app's receiver of a call's statistics, set through ZaldaViaJNI.getStatisticalData.
 */
public interface RKCallStatisticalCallBack {
    void onStatisticalDataReciver(StatsReport[] reports);
}
