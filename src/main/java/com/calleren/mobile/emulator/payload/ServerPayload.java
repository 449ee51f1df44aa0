package com.calleren.mobile.emulator.payload;

import java.util.ArrayList;

/**
 * Format of json received from server after pairing
 *
 */
public class ServerPayload {

    /**
     * pairingStatus stays 0 when the received JSON does not set it.
     */
    private ArrayList<String> pairingQuestions;
    private String activationCode;
    private int    pairingStatus;

    /**
     * @return the activationCode
     */
    public String getActivationCode() {
        return this.activationCode;
    }

    /**
     * This returns the stored list itself, so changes made by the caller show up in this payload.
     */
    public ArrayList<String> getQuestions() {
        return this.pairingQuestions;
    }

    public int getStatus() {
        return this.pairingStatus;
    }

    /**
     * @param pairingQuestions the pairingQuestions to set
     */
    public void setPairingQuestions(ArrayList<String> pairingQuestions) {
        this.pairingQuestions = pairingQuestions;
    }

    /**
     * @param activationCode the activationCode to set
     */
    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * @param pairingStatus the pairingStatus to set
     */
    public void setPairingStatus(int pairingStatus) {
        this.pairingStatus = pairingStatus;
    }

    @Override
    public String toString() {
        // Unlike ClientPayload, this text is hand-built and is not JSON.
        return "ServerPayload{" +
                "pairingQuestions=" + pairingQuestions +
                ", activationCode='" + activationCode + '\'' +
                ", pairingStatus=" + pairingStatus +
                '}';
    }
}
