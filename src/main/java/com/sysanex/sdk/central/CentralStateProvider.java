/*
 * Interface over the central's state machine. Eight getters return the state objects, one for each
 * kind of state. getCurrentState and setCurrentState read and replace which of those objects is
 * current, so a state change is a setCurrentState call with one of them.
 */
package com.sysanex.sdk.central;

import com.sysanex.sdk.central.state.AuthenticatedState;
import com.sysanex.sdk.central.state.AuthenticatingState;
import com.sysanex.sdk.central.state.CentralState;
import com.sysanex.sdk.central.state.ChangingMultiplePropertyState;
import com.sysanex.sdk.central.state.ChangingSinglePropertyState;
import com.sysanex.sdk.central.state.ConnectedState;
import com.sysanex.sdk.central.state.ConnectingState;
import com.sysanex.sdk.central.state.DisconnectedState;
import com.sysanex.sdk.central.state.DisconnectingState;

/**
 * Holds the central's current state and its one instance of each state, compared with ==.
 */
public interface CentralStateProvider {
    CentralState getCurrentState();

    /**
     * CentralState.setBLEConnection returns a CentralState, so its result can be passed here
     * directly.
     */
    void setCurrentState(CentralState newState);

    ChangingMultiplePropertyState getChangingMultiplePropertyState();

    ChangingSinglePropertyState getChangingSinglePropertyState();

    ConnectingState getConnectingState();

    ConnectedState getConnectedState();

    DisconnectingState getDisconnectingState();

    DisconnectedState getDisconnectedState();

    AuthenticatingState getAuthenticatingState();

    AuthenticatedState getAuthenticatedState();
}
