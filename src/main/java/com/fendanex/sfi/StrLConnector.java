package com.fendanex.sfi;

import java.io.IOException;

/**
 * StrLConnector
 * <p>Keeps the variable, observation and read/write position of a strL value.</p>
 */
public class StrLConnector implements AutoCloseable {
    /**
     * Package-private fields, so Data and DataFrame can read var, obs and rname and advance pos
     * directly.
     */
    int var;
    long obs;
    long pos;
    /**
     * null selects the current dataset. A frame name routes every call through DataFrame instead.
     */
    String rname = null;

    /** connect to a strL in the current dataset */
    public StrLConnector(int variable, long observation) throws IOException {
        var = variable;
        obs = observation;
        pos = 0; // resets pointer to start of strL

        // Both indexes are 1-based and checked against the current counts only at construction.
        // Later changes to the data are not checked again.
        if(!(var >= 1 && var <= Data.getVarCount())) {
            throw new IOException("var out of range");
        }

        if(!(obs >= 1 && obs <= Data.getObsTotal())) {
            throw new IOException("obs out of range");
        }

        if(!Data.isVarTypeStrL(var)) {
            throw new IOException("type mismatch; not a strL");
        }
    }

    /** initialize to a frame */
    public StrLConnector(String frame, int variable, long observation) throws IOException {
        var = variable;
        obs = observation;
        pos = 0; // resets pointer to start of strL

        rname = frame;

        // Same checks as the dataset constructor, made against the named frame.
        if(!(var >= 1 && var <= DataFrame.getVarCount(frame))) {
            throw new IOException("var out of range");
        }

        if(!(obs >= 1 && obs <= DataFrame.getObsTotal(frame))) {
            throw new IOException("obs out of range");
        }

        if(!DataFrame.isVarTypeStrL(frame,var)) {
            throw new IOException("type mismatch; not a strL");
        }
    }

    /** returns true if binary flag set for strL */
    public boolean isBinary() throws IOException {
        if(rname==null)
            return Data.isStrLBinary(var,obs);
        else
            return DataFrame.isStrLBinary(rname,var,obs);
    }

    /** size of strL */
    public long getSize() {
        if(rname==null)
            return Data.getBytesSize(var,obs);
        else
            return DataFrame.getBytesSize(rname,var,obs);
    }

    public void reset() {
        pos = 0;        
    }

    /**
     * No range check is made here. The next read or write starts at this byte offset.
     */
    public void setPosition(long pos) {
        this.pos = pos;
    }

    public long getPosition() {
        return pos;
    }

    /**
     * Closing only rewinds pos to 0, so the connector remains usable afterwards.
     */
    @Override public void close() {
        reset();
    }

}
