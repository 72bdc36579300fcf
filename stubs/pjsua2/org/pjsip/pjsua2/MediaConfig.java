// Stand-in for the native pjsua2 library (not the real one): plain Java, see SipNetwork.
package org.pjsip.pjsua2;

/**
 * Every setting is stored and never read, so none changes audio in this stub, unlike pjsua2.
 */
public class MediaConfig {
    private boolean noVad;
    private long ecTailLen = 200;
    private long sndClockRate;
    private long clockRate = 16000;
    private long sndPlayLatency = 140;
    private long sndRecLatency = 100;
    private int jbInit = -1;
    private int jbMax = -1;
    private int jbMinPre = -1;
    private int jbMaxPre = -1;

    public void setNoVad(boolean noVad) {
        this.noVad = noVad;
    }

    public void setEcTailLen(long ecTailLen) {
        this.ecTailLen = ecTailLen;
    }

    public void setSndClockRate(long sndClockRate) {
        this.sndClockRate = sndClockRate;
    }

    public void setClockRate(long clockRate) {
        this.clockRate = clockRate;
    }

    public void setSndPlayLatency(long sndPlayLatency) {
        this.sndPlayLatency = sndPlayLatency;
    }

    public void setSndRecLatency(long sndRecLatency) {
        this.sndRecLatency = sndRecLatency;
    }

    public void setJbInit(int jbInit) {
        this.jbInit = jbInit;
    }

    public void setJbMax(int jbMax) {
        this.jbMax = jbMax;
    }

    public void setJbMinPre(int jbMinPre) {
        this.jbMinPre = jbMinPre;
    }

    public void setJbMaxPre(int jbMaxPre) {
        this.jbMaxPre = jbMaxPre;
    }
}
