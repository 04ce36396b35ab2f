/*
 * Queues changes to up to six properties of the connected peripheral, each with the value the
 * peripheral reported when it was queued, and writes them one after another from a worker thread.
 * CommitTask walks the queue, taking a permit from the semaphore held in multipleChangeLock before
 * each write and posting the write to the main thread; the permit comes back once a write
 * finishes, and the fail flag in the same object tells the next acquire whether it failed. On a
 * failure the failed entry's position is kept in rollbackIndex, from which rollback() writes the
 * saved old values back in reverse order, or resume() restarts the queue at that entry. A commit
 * needs the central in its authenticated state, runs in the multi-property state and returns to
 * authenticated, and the listener hears the outcome.
 */
package com.sysanex.sdk.peripheral;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.central.CentralStateProviderGetter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class MultiplePropertyChangeBuilder {
    private final String TAG = MultiplePropertyChangeBuilder.class.getSimpleName();

    /**
     * The codes form the contiguous range 1 to 6, and addChangeAction checks membership using
     * CHANGE_TX_POWER and CHANGE_PASSWORD as the bounds, so any new code has to extend that range.
     */
    public static final int CHANGE_TX_POWER = 1;
    public static final int CHANGE_PROXIMITY_UUID = 2;
    public static final int CHANGE_MAJOR = 3;
    public static final int CHANGE_MINOR = 4;
    public static final int CHANGE_ADVERTISEMENT_INTERVAL = 5;
    public static final int CHANGE_PASSWORD = 6;

    /**
     * One queued change: the code, the value to write, and the value read from the peripheral when
     * the change was queued, which RollbackTask writes back. previousValue is Object because it
     * comes from the peripheral getters, not from the caller.
     */
    private class ChangeAction<T> {
        // int is one of CHANGE_TX_POWER, CHANGE_PROXIMITY_UUID, CHANGE_MAJOR, CHANGE_MINOR, CHANGE_ADVERTISEMENT_INTERVAL, CHANGE_PASSWORD
        private int action;
        private T toValue;
        private Object previousValue;

        public ChangeAction(int action, T toValue, Object previousValue) {
            this.action = action;
            this.toValue = toValue;
            this.previousValue = previousValue;
        }

        public int getAction() { return action; }

        /**
         * Returns the constant's name for logging; it is null only for a code outside 1 to 6,
         * which addChangeAction never stores.
         */
        public String getActionInString() {
            switch (action) {
                case CHANGE_TX_POWER:
                    return "CHANGE_TX_POWER";
                case CHANGE_PROXIMITY_UUID:
                    return "CHANGE_PROXIMITY_UUID";
                case CHANGE_MAJOR:
                    return "CHANGE_MAJOR";
                case CHANGE_MINOR:
                    return "CHANGE_MINOR";
                case CHANGE_ADVERTISEMENT_INTERVAL:
                    return "CHANGE_ADVERTISEMENT_INTERVAL";
                case CHANGE_PASSWORD:
                    return "CHANGE_PASSWORD";
                default:
                    return null;
            }
        }
        public T getToValue() { return toValue; }
        public Object getPreviousValue() { return previousValue; }

        @Override
        public String toString() {
            String s1 = "action : " + getActionInString();
            String s2 = ", toValue : " + toValue;
            String s3 = ", previousValue : " + previousValue;
            return s1 + s2 + s3;
        }
    }

    private BluetoothGattWriter writer;
    private PeripheralProvider peripheralProvider;
    private CentralStateProviderGetter stateProviderGetter;
    private OnChangeMultiplePropertyListener multiplePropertyListener;
    /**
     * Shared with the code that completes writes: it holds the binary semaphore, replaced at the
     * start of each commit run, and the fail flag that tells a task the previous write failed.
     */
    private MultipleChangeBinarySemaphore multipleChangeLock;
    private boolean roolbackIfFail = false;
    private int failedActionIndex = -1;
    /**
     * Position in changeActions of the entry whose write failed, set by CommitTask and read by
     * rollback() and resume(); it stays -1 until a failure is recorded and is not reset after
     * that.
     */
    private int rollbackIndex = -1;
    private CommitTask commitTask;
    private RollbackTask rollbackTask;

    /**
     * Holds at most one entry per code, in the order they are written. Nothing in this class
     * removes entries, so each commit writes the whole queue again.
     */
    private LinkedList<ChangeAction> changeActions = new LinkedList<>();

    @Override
    public String toString() {
        // One parenthesised entry per queued change, in queue order, e.g. [(action : CHANGE_MAJOR,
        // toValue : 7, previousValue : 3)]; an empty queue gives [].
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (ChangeAction changeAction : changeActions) {
            sb.append("(");
            sb.append(changeAction.toString());
            sb.append(")");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Builds the same text as toString.
     */
    public String snapshot() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (ChangeAction changeAction : changeActions) {
            sb.append("(");
            sb.append(changeAction.toString());
            sb.append(")");
        }
        sb.append("]");

        return sb.toString();
    }

    public MultiplePropertyChangeBuilder(BluetoothGattWriter writer,
                                         CentralStateProviderGetter stateProviderGetter,
                                         OnChangeMultiplePropertyListener multiplePropertyListener,
                                         MultipleChangeBinarySemaphore multipleChangeLock,
                                         PeripheralProvider peripheralProvider) {
        this.writer = writer;
        this.stateProviderGetter = stateProviderGetter;
        this.multiplePropertyListener = multiplePropertyListener;
        this.multipleChangeLock = multipleChangeLock;
        this.peripheralProvider = peripheralProvider;
    }

    /**
     *
     * @param changeAction is one of CHANGE_TX_POWER, CHANGE_PROXIMITY_UUID, CHANGE_MAJOR, CHANGE_MINOR, CHANGE_ADVERTISEMENT_INTERVAL, CHANGE_PASSWORD
     * @param value the new value for the property
     * @return false if the action is unknown or already added
     */
    public <T> boolean addChangeAction(int changeAction, T value) {
        Log.d(TAG, "addChangeAction() : changeAction : " + changeAction + ", value : " + value);

        // Because the codes are contiguous, this rejects 0, 7 and every other value that is not
        // one of the six constants.
        if (changeAction < CHANGE_TX_POWER || changeAction > CHANGE_PASSWORD) {
            return false;
        }

        // A second CHANGE_MAJOR, for example, returns false and the first value stays queued; this
        // method never replaces an entry.
        for (ChangeAction item : changeActions) {
            if (item.getAction() == changeAction) {
                return false;
            }
        }

        // The old value is read now, not at commit time, so a rollback restores what the
        // peripheral reported when the change was queued.
        Peripheral peripheral = peripheralProvider.getPeripheral();
        Object previousValue = null;

        switch (changeAction) {
            case CHANGE_TX_POWER:
                previousValue = peripheral.getCharacteristics().getTxPower();
                break;
            case CHANGE_PROXIMITY_UUID:
                previousValue = peripheral.getProximityUUID();
                break;
            case CHANGE_MAJOR:
                previousValue = peripheral.getMajor();
                break;
            case CHANGE_MINOR:
                previousValue = peripheral.getMinor();
                break;
            case CHANGE_ADVERTISEMENT_INTERVAL:
                previousValue = peripheral.getCharacteristics().getAdvertisementIntervalTime();
                break;
            case CHANGE_PASSWORD:
                // TODO: need to refactor
                previousValue = "000000";
                break;
        }

        // T is not checked here. internalChange later casts toValue to int for TX power, major and
        // minor, to String for UUID and password, and to float for the interval, so a value of any
        // other boxed type throws ClassCastException on the main thread when it is written.
        ChangeAction<T> newChangeAction = new ChangeAction<>(changeAction, value, previousValue);
        changeActions.addLast(newChangeAction);

        return true;
    }

    /**
     * Starts a fresh CommitTask from the first entry. It returns false and does nothing while the
     * previous commit or resume thread is alive, because both kinds of run are held in commitTask.
     */
    public boolean commit(boolean rollbackIfFail) {
        Log.d(TAG, "commit() : rollbackIfFail : " + rollbackIfFail);

        if (commitTask == null) {
            commitTask = new CommitTask(rollbackIfFail, multipleChangeLock, 0);
            commitTask.start();
            return true;
        } else {
            if (commitTask.isAlive()) {
                return false;
            }

            commitTask = new CommitTask(rollbackIfFail, multipleChangeLock, 0);
            commitTask.start();
            return true;
        }
    }

    /**
     * Starts a thread that writes back the old values of entries 0 through rollbackIndex, newest
     * first; returns false while an earlier rollback thread is alive. With rollbackIndex still -1
     * the undo list is empty.
     */
    public boolean rollback() {
        Log.d(TAG, "rollback() is called...");

        if (rollbackTask == null) {
            rollbackTask = new RollbackTask(rollbackIndex, multipleChangeLock);
            rollbackTask.start();
            return true;
        } else {
            if (rollbackTask.isAlive()) {
                return false;
            }

            rollbackTask = new RollbackTask(rollbackIndex, multipleChangeLock);
            rollbackTask.start();
            return true;
        }
    }

    /**
     * Restarts at rollbackIndex, so the entry that failed is written again, followed by the rest
     * of the queue; a failure during this run is never rolled back automatically.
     */
    public boolean resume() {
        Log.d(TAG, "resume() is called...");

        if (commitTask == null) {
            commitTask = new CommitTask(false, multipleChangeLock, rollbackIndex);
            commitTask.start();
            return true;
        } else {
            if (commitTask.isAlive()) {
                return false;
            }

            commitTask = new CommitTask(false, multipleChangeLock, rollbackIndex);
            commitTask.start();
            return true;
        }
    }

    private class CommitTask extends Thread {
        private final String TAG = CommitTask.class.getSimpleName();

        private boolean rollbackIfFail;
        private MultipleChangeBinarySemaphore lock;
        private int startIndex;

        public CommitTask(boolean rollbackIfFail, MultipleChangeBinarySemaphore lock, int startIndex) {
            this.rollbackIfFail = rollbackIfFail;
            this.lock = lock;
            this.startIndex = startIndex;

            setName(TAG);
        }

        @Override
        public void run() {
            // A commit starts only from the authenticated state; otherwise the listener gets a
            // failure carrying rollbackIndex as it stands.
            CentralStateProvider stateProvider = stateProviderGetter.getCentralStateProvider();
            if (stateProvider.getCurrentState() == stateProvider.getAuthenticatedState()) {
                stateProvider.setCurrentState(stateProvider.getChangingMultiplePropertyState());
                // A new one-permit semaphore for every run, so the first acquire in
                // changeAllProperties passes at once whatever an earlier run left behind.
                multipleChangeLock.setBinarySemaphore(new Semaphore(1));
                multipleChangeLock.resetChangeFailFlag();
                changeAllProperties(stateProvider, startIndex);
            } else {
                triggerFailureEvent();
            }
        }

        /**
         * Posts entries from startIndex onward, one per permit. After entry k is posted, index is
         * k + 1, so when the next acquire finds the fail flag set, index - 1 names the failed
         * entry. Example: three entries, the second fails: entry 0 is posted (index 1), entry 1 is
         * posted (index 2), and the next acquire sees the failure, so rollbackIndex is 1.
         */
        private boolean changeAllProperties(CentralStateProvider stateProvider, int startIndex) {
            Iterator iterator = changeActions.iterator();
            int index;
            try {
                // Skips the entries a resume should not rewrite; index ends at startIndex even if
                // the queue is shorter.
                for (index = 0; index < startIndex; index++) {
                    if (iterator.hasNext()) {
                        iterator.next();
                    }
                }

                // the semaphore is released elsewhere once the previous write has finished
                while (!interrupted() && iterator.hasNext()) {
                    multipleChangeLock.getBinarySemaphore().acquire();
                    if (multipleChangeLock.changeFailed()) {
                        rollbackIndex = index - 1;
                        if (rollbackIfFail) {
                            rollback();
                        } else {
                            changeStateToAuthenticatedState(stateProvider);
                            triggerFailureEvent();
                        }
                        // Gives back the permit taken above, so the rollback thread, which
                        // acquires from this same semaphore, can proceed.
                        multipleChangeLock.getBinarySemaphore().release();
                        return false;
                    }

                    ChangeAction changeAction = (ChangeAction)iterator.next();
                    internalChange(changeAction, false);
                    index++;
                }
            } catch (InterruptedException ex) {
                Log.e(TAG, "run() : exception1 : " + ex.getMessage());
                changeStateToAuthenticatedState(stateProvider);
                triggerFailureEvent();
                return false;
            }

            // Waits for the last write to finish before the state is reset and the listener is
            // told the outcome. The permit goes back, so a later rollback on this semaphore can take
            // it, and a failed last write is handled like a failure seen in the loop above.
            try {
                // Taking and returning the permit waits for the last write to finish without
                // keeping the permit.
                multipleChangeLock.getBinarySemaphore().acquire();
                multipleChangeLock.getBinarySemaphore().release();
                if (multipleChangeLock.changeFailed()) {
                    // Here the failed entry is the last one posted.
                    rollbackIndex = index - 1;
                    if (rollbackIfFail) {
                        rollback();
                        return false;
                    }
                }

                changeStateToAuthenticatedState(stateProvider);

                if (multiplePropertyListener != null) {
                    if (interrupted() || multipleChangeLock.changeFailed()) {
                        // The index == 0 check keeps the reported position from becoming -1 when
                        // nothing was posted.
                        multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, index == 0 ? 0 : index - 1, -1);
                    } else {
                        multiplePropertyListener.onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder.this);
                    }
                }

                return true;
            } catch (InterruptedException ex) {
                Log.e(TAG, "run() : exception2 : " + ex.getMessage());

                changeStateToAuthenticatedState(stateProvider);
                triggerFailureEvent();
                return false;
            }
        }

        /**
         * Only leaves the multi-property state; any other state set in the meantime is kept.
         */
        private void changeStateToAuthenticatedState(CentralStateProvider stateProvider) {
            if (stateProvider.getCurrentState() == stateProvider.getChangingMultiplePropertyState()) {
                stateProvider.setCurrentState(stateProvider.getAuthenticatedState());
            }
        }

        /**
         * The third argument -1 marks a commit failure that was not rolled back. RollbackTask
         * reports 1 for a finished rollback and 0 for a failed one.
         */
        private void triggerFailureEvent() {
            if (multiplePropertyListener != null) {
                multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, rollbackIndex, -1);
            }
        }
    }

    private class RollbackTask extends Thread {
        private final String TAG = RollbackTask.class.getSimpleName();

        private MultipleChangeBinarySemaphore lock;
        private int rollbackIndex;

        /**
         * The index is copied when the task is created, so a later run that changes the field does
         * not change which entries this task undoes.
         */
        public RollbackTask(int rollbackIndex, MultipleChangeBinarySemaphore lock) {
            this.rollbackIndex = rollbackIndex;
            this.lock = lock;

            setName(TAG);
        }

        @Override
        public void run() {
            CentralStateProvider stateProvider = stateProviderGetter.getCentralStateProvider();
            // Clears the failure that made the rollback, so the first acquire below passes, and
            // enters the multi-property state (a commit that failed without rollback has left it),
            // so each undo write releases the semaphore.
            multipleChangeLock.resetChangeFailFlag();
            stateProvider.setCurrentState(stateProvider.getChangingMultiplePropertyState());

            // The undo writes use the commit's semaphore, which the commit left with its permit
            // returned.
            Iterator iterator = getRollbackActionList().iterator();
            try {
                while(!interrupted() && iterator.hasNext()) {
                    multipleChangeLock.getBinarySemaphore().acquire();
                    // A failed undo write ends the task with code 0 when a listener is set;
                    // without a listener the loop goes on to the next entry.
                    if (multipleChangeLock.changeFailed()) {
                        changeStateToAuthenticatedState(stateProvider);
                        if (multiplePropertyListener != null) {
                            triggerFailureEventWithRollbackFail();
                            multipleChangeLock.getBinarySemaphore().release();
                            return;
                        }
                    }

                    ChangeAction changeAction = (ChangeAction)iterator.next();
                    internalChange(changeAction, true);
                }
            } catch (InterruptedException ex) {
                Log.e(TAG, "run() : exception : " + ex.getMessage());
                changeStateToAuthenticatedState(stateProvider);
                if (multiplePropertyListener != null) {
                    triggerFailureEventWithRollbackFail();
                    multipleChangeLock.getBinarySemaphore().release();
                }
                return;
            }

            if (multiplePropertyListener != null) {
                try {
                    // Waits for the last undo write, then reports code 1 with rollbackIndex unless
                    // the thread was interrupted.
                    multipleChangeLock.getBinarySemaphore().acquire();
                    multipleChangeLock.getBinarySemaphore().release();
                    changeStateToAuthenticatedState(stateProvider);
                    if (interrupted()) {
                        triggerFailureEventWithRollbackFail();
                    } else {
                        multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, rollbackIndex, 1);
                    }
                } catch (InterruptedException ex) {
                    Log.e(TAG, "run() : exception : " + ex.getMessage());
                    triggerFailureEventWithRollbackFail();
                }
            }
        }

        private void triggerFailureEventWithRollbackFail() {
            multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, rollbackIndex, 0);
        }

        private void changeStateToAuthenticatedState(CentralStateProvider stateProvider) {
            if (stateProvider.getCurrentState() == stateProvider.getChangingMultiplePropertyState()) {
                stateProvider.setCurrentState(stateProvider.getAuthenticatedState());
            }
        }

        /**
         * Takes the first rollbackIndex + 1 entries and reverses them with addFirst: [A, B, C]
         * with rollbackIndex 1 gives [B, A], and -1 gives an empty list.
         */
        private LinkedList<ChangeAction> getRollbackActionList() {
            LinkedList<ChangeAction> rollbackActions = new LinkedList<>();

            Iterator iterator = changeActions.iterator();
            int index = 0;
            while (iterator.hasNext() && index <= rollbackIndex) {
                ChangeAction changeAction = (ChangeAction)iterator.next();
                rollbackActions.addFirst(changeAction);
                index++;
            }

            return rollbackActions;
        }
    }

    /**
     * Posts the write to the main looper and returns at once. A task learns that the write has
     * finished only through multipleChangeLock, which is why each task thread acquires a permit
     * before posting the next write. The rollback flag chooses previousValue over toValue.
     */
    private void internalChange(ChangeAction action, boolean rollback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (action.getAction()) {
                    case CHANGE_TX_POWER:
                        if (rollback) {
                            writer.changeTxPowerWithDelay((int)action.getPreviousValue());
                        } else {
                            writer.changeTxPowerWithDelay((int)action.getToValue());
                        }
                        break;
                    case CHANGE_PROXIMITY_UUID:
                        if (rollback) {
                            writer.changeProximityUUIDWithDelay((String)action.getPreviousValue());
                        } else {
                            writer.changeProximityUUIDWithDelay((String)action.getToValue());
                        }
                        break;
                    case CHANGE_MAJOR:
                        if (rollback) {
                            writer.changeMajorWithDelay((int)action.getPreviousValue());
                        } else {
                            writer.changeMajorWithDelay((int)action.getToValue());
                        }
                        break;
                    case CHANGE_MINOR:
                        if (rollback) {
                            writer.changeMinorWithDelay((int)action.getPreviousValue());
                        } else {
                            writer.changeMinorWithDelay((int)action.getToValue());
                        }
                        break;
                    case CHANGE_ADVERTISEMENT_INTERVAL:
                        if (rollback) {
                            writer.changeAdvertisementTimeIntervalWithDelay((float)action.getPreviousValue());
                        } else {
                            writer.changeAdvertisementTimeIntervalWithDelay((float)action.getToValue());
                        }
                        break;
                    case CHANGE_PASSWORD:
                        if (rollback) {
                            writer.changePasswordWithDelay((String)action.getPreviousValue());
                        } else {
                            // TODO: need to refactor
                            writer.changePasswordWithDelay((String)action.getToValue());
                        }
                        break;
                }
            }
        });
    }
}
