// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here). A speaker on the network.
package com.qualcomm.qce.allplay.controllersdk;

public class Player {
    private final String id, displayName;

    public Player(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getID() { return id; }

    public String getDisplayName() { return displayName; }
}
