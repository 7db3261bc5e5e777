/*
 * Captures a JDI thread's name, unique ID, status and suspended flag once, at construction, so the
 * later accessors return that snapshot rather than querying the live thread again. Only getRef
 * hands back the live reference.
 */
package com.telrito.dfc.gui.javaDev;

import com.sun.jdi.ThreadReference;

import java.io.Serializable;

public class ThreadRef implements Serializable{

    ThreadReference ref = null;
    String name = null;
    long   uniqueID = -1;
    int    status = 0;
    boolean   isSuspend = false;

    /**
     * The ref must be non-null, since every field is read from it here and never refreshed
     * afterwards.
     */
    public ThreadRef(ThreadReference ref){
        this.ref  =  ref;
        this.name = ref.name();
        this.uniqueID =  ref.uniqueID();
        this.status = ref.status();
        isSuspend = ref.isSuspended();
    }


    public ThreadReference getRef() {
        return ref;
    }

    public String name(){ return name; }
    public long uniqueID(){ return uniqueID; }
    public int status(){ return status; }
    public boolean isSuspended(){ return isSuspend; }

}
