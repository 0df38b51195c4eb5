package org.jeecg.boot.starter.lock.enums;

/**
 * Stand-in for the maker's lock starter: how a JLock's lock is handed out (FAIR: in the order of the waiters).
 */
public enum LockModel {
    REENTRANT, FAIR
}
