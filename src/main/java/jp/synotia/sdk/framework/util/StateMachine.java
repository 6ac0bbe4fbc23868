package jp.synotia.sdk.framework.util;

/**
 * A control or action-oriented implementation of the State pattern.
 * <p>
 * <h3>Usage summary</h3>
 * <ol>
 *   <li>Create an instance.</li>
 *   <li>Implement "handleEvent" of {@code StateMachine.State}</li>
 *   <li>Call {@code start} method.</li>
 * </ol>
 *
 */
public class StateMachine {
    /**
     * Negative ids are reserved for internal events. Application events using -1 to -4 would run
     * onInit, onEnter, onExit or onFinal instead of reaching handleEvent.
     */
    private static final int EVENT_ENTER = -2;
    private static final int EVENT_EXIT = -3;
    private static final int EVENT_FINAL = -4;
    private static final int EVENT_INIT = -1;

    /**
     * One root is shared by every machine, as the implicit parent and as the "not running" marker.
     * It returns true for every event, so bubbling always stops here. Its getStateMachine is
     * whichever machine dispatched to it last.
     */
    private static final State STATE_ROOT = new State(null) {
        @Override
        public boolean handleEvent(int eventId, Object obj) {
            return true;
        }

        @Override
        public void onFinal() {
            if (getStateMachine().mListener != null) {
                getStateMachine().mListener.onArrivedFinalState(
                        getStateMachine());
            }
        }

        @Override
        public void onInit() {
            // Root has no parent, so the common parent is root itself. The transit enters every
            // state from just below root down to the initial state, then runs the initial state's
            // onInit.
            transitTo(getStateMachine().mInitialState);
        }
    };

    private State mCurrentState = STATE_ROOT;
    private State mInitialState = null;
    private boolean mInEnterOrExit = false;
    private boolean mIsHandlingEvent = false;
    private OnArrivedFinalStateListener mListener = null;

    /**
     * Constructor
     *
     * @param initialState The first state.
     */
    public StateMachine(State initialState) {
        mInitialState = initialState;
    }

    /**
     * Finish state machine.
     * State machine is called onArrivedFinalState if it is registered;
     */
    public void finish() {
        // Resets to root without calling any onExit.
        mCurrentState = STATE_ROOT;
        if (mListener != null) {
            mListener.onArrivedFinalState(this);
        }
    }

    public boolean isRunning() {
        // After transitToFinalState from a nested state, its parent becomes current, so the
        // machine still counts as running.
        return mCurrentState != STATE_ROOT;
    }

    /**
     * Send an event to the state machine.
     * The event will be sent to the current state.
     * Once the current state receives the event,
     * the event will be sent to parent states of the current state
     * until one of them process the event or it arrives the root state.
     *
     * @param eventId Event id
     * @see #sendEvent(int, Object)
     */
    public void sendEvent(int eventId) {
        sendEvent(eventId, null);
    }

    /**
     * Send an event to the state machine.
     * The event will be sent to the current state.
     * Once the current state receives the event,
     * the event will be sent to parent states of the current state
     * until one of them process the event or it arrives the root state.
     *
     * @param eventId Event id
     * @param obj     Event data
     */
    public void sendEvent(int eventId, Object obj) {
        // Events sent from inside handleEvent, onEnter, onExit or onInit are dropped, not queued.
        if (!mIsHandlingEvent) {
            mCurrentState.dispatchEvent(this, eventId, obj);
        }
    }

    /**
     * set a listener
     *
     * @param listener "onArrivedFinalState" would be called
     *                 when the state machine transits
     *                 to the special final state.
     */
    public void setOnArrivedFinalStateListener(
            OnArrivedFinalStateListener listener) {
        mListener = listener;
    }

    /**
     * Start state machine.
     *
     * @see #sendEvent(int, Object)
     */
    public void start() {
        sendEvent(EVENT_INIT, null);
    }

    public static abstract class State {
        private StateMachine mStateMachine = null;

        private State mParentState;

        /**
         * Constructor
         * <p>
         * Parent state is the implicit default state.
         */
        public State() {
            this(STATE_ROOT);
        }

        /**
         * Constructor
         *
         * @param parentState parent state
         */
        public State(State parentState) {
            mParentState = parentState;
        }

        /**
         * Send exit events from "descendant" upward until this state
         * or the top-level state is reached.
         *
         * @param descendant
         * @return The state where the exiting stopped
         */
        private State exitFromDescendantState(State descendant) {
            // Stops at this state, which is not exited, or at root. Example: with current C whose
            // parent P handles the event, C is exited and P is returned.
            while (descendant != this && descendant.mParentState != null) {
                descendant.dispatchEvent(mStateMachine, EVENT_EXIT);
                descendant = descendant.mParentState;
            }
            return descendant;
        }

        /**
         * Find common parent state
         *
         * @param dest transit dest
         * @return common parent state, unless there is no common parent state, return null
         */
        private State findCommonParentState(State dest) {
            // Returns the nearest state on this state's chain (this included) that is also on
            // dest's chain. Chains built from State() all end at root, so null only arises between
            // chains with different tops.
            for (State source = this; source != null; source = source.getParentState()) {
                for (State target = dest; target != null; target = target.getParentState()) {
                    if (source == target) {
                        return source;
                    }
                }
            }
            return null;
        }

        /**
         * Whether there is an ancestor state
         * @param targetState
         * @return true if targetState is this state or one of its ancestors
         */
        private boolean isAncestor(State targetState) {
            State state = this;
            while (state != null) {
                if (state == targetState) {
                    return true;
                }
                state = state.getParentState();
            }
            return false;
        }

        /**
         * Sending enter events
         *
         * @param commonParent common parent state
         * @param targetState  transit dest
         */
        private void sendEnterEvent(State commonParent, State targetState) {
            // Recursion enters outermost first, from just below commonParent down to targetState.
            // commonParent must be an ancestor of targetState, or the recursion reaches null and
            // throws NullPointerException.
            if (commonParent != targetState) {
                sendEnterEvent(commonParent, targetState.getParentState());
                targetState.dispatchEvent(mStateMachine, EVENT_ENTER);
            }
        }

        final void dispatchEvent(StateMachine stateMachine, int eventId) {
            dispatchEvent(stateMachine, eventId, null);
        }

        /**
         * Propagate and process events in a hierarchical, starting from a leaf state.
         * More information is written in the implementation.
         *
         * @param stateMachine
         * @param eventId
         * @param obj
         */
        final void dispatchEvent(StateMachine stateMachine, int eventId,
                                 Object obj) {
            // The state keeps the machine that last dispatched to it. transitTo and
            // getStateMachine rely on it.
            mStateMachine = stateMachine;
            // A dispatch nested in a handler's transitTo gives the flag back as it found it.
            boolean wasHandlingEvent = stateMachine.mIsHandlingEvent;
            stateMachine.mIsHandlingEvent = true;

            switch (eventId) {
                case EVENT_FINAL:
                    onFinal();
                    break;
                case EVENT_EXIT:
                    onExit();
                    break;
                case EVENT_ENTER:
                    onEnter();
                    break;
                case EVENT_INIT:
                    onInit();
                    break;
                default:
                    State s = this;
                    boolean result;
                    // The event goes to this state, then up through its parents until one returns
                    // true.
                    do {
                        result = s.handleEvent(eventId, obj);
                        s = s.mParentState;
                        // result is false: not handleEvent process,
                        // mParentState is null: arrived to  root
                    } while ((result == false) && (s != null));
                    break;
            }

            stateMachine.mIsHandlingEvent = wasHandlingEvent;
        }

        final State getParentState() {
            return mParentState;
        }

        public final StateMachine getStateMachine() {
            return mStateMachine;
        }

        /**
         * Called from "dispatchEvent"
         *
         * @param eventId
         * @param obj
         * @return true if the event was handled, otherwise false to pass it to the parent state
         */
        public abstract boolean handleEvent(int eventId, Object obj);

        /**
         * Event called upon entering a state.
         * Default implementation is nothing to do.
         */
        public void onEnter() {
        }

        /**
         * Event called upon exiting a state.
         * Default implementation is nothing to do.
         */
        public void onExit() {
        }

        /**
         * Event called upon final state.
         * Default implementation is nothing to do.
         */
        public void onFinal() {
        }

        /**
         * Event called when the state machine starts.
         */
        public void onInit() {
        }

        protected final void transitTo(State destState) {
            // Acts only during a dispatch and outside another transit. Calls from onEnter or
            // onExit, or from outside event handling, are silently ignored.
            if (mStateMachine == null || mStateMachine.mInEnterOrExit
                    || !mStateMachine.mIsHandlingEvent) {
                return;
            }

            mStateMachine.mInEnterOrExit = true;

            // Exits every state from the current leaf up to, but not including, this one, so a
            // parent handling a child's event leaves the child first.
            State state = exitFromDescendantState(mStateMachine.mCurrentState);

            // From "this" to "destState", If an event occurs ...
            if (destState == this) {
                // transit to self
                dispatchEvent(mStateMachine, EVENT_EXIT);
                // A self transit exits and re-enters this state.
                dispatchEvent(mStateMachine, EVENT_ENTER);
            } else if (isAncestor(destState)) {
                // if "destState" is ancestor of "this"
                while (state != destState) {
                    state.dispatchEvent(mStateMachine, EVENT_EXIT);
                    state = state.getParentState();
                }
                // Moving to an ancestor exits and re-enters that ancestor, like a self transit.
                destState.dispatchEvent(mStateMachine, EVENT_EXIT);
                destState.dispatchEvent(mStateMachine, EVENT_ENTER);
            } else {
                // Exit "this" -> common state, Enter common state -> "destState"
                State commonParent = findCommonParentState(destState);
                while (state != commonParent) {
                    state.dispatchEvent(mStateMachine, EVENT_EXIT);
                    state = state.getParentState();
                }
                sendEnterEvent(commonParent, destState);
            }

            // Cleared before onInit, so the new state's onInit can itself transit, for example to
            // a child.
            mStateMachine.mInEnterOrExit = false;
            mStateMachine.mCurrentState = destState;

            // Call "onInit" of the new current state
            destState.dispatchEvent(mStateMachine, EVENT_INIT);
        }

        /**
         * Exits up to and including this state, then makes its parent current and sends it the
         * final event. Only root's onFinal notifies the listener; other states' onFinal does
         * nothing by default.
         */
        protected final void transitToFinalState() {
            if (mStateMachine == null || mStateMachine.mInEnterOrExit
                    || !mStateMachine.mIsHandlingEvent) {
                return;
            }

            mStateMachine.mInEnterOrExit = true;

            exitFromDescendantState(mStateMachine.mCurrentState);
            dispatchEvent(mStateMachine, EVENT_EXIT);

            mStateMachine.mInEnterOrExit = false;
            mStateMachine.mCurrentState = getParentState();
            mStateMachine.mCurrentState.dispatchEvent(mStateMachine,
                    EVENT_FINAL);
        }
    }

    public interface OnArrivedFinalStateListener {
        public void onArrivedFinalState(StateMachine stateMachine);
    }
}
