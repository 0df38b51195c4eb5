package org.jeecg.boot.starter.lock.aspect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.jeecg.boot.starter.lock.annotation.JLock;
import org.jeecg.boot.starter.lock.enums.LockModel;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's lock starter, whose locks are held in Redis for a cluster: here the lock of a key is
 * one lock of this server (fair for LockModel.FAIR), so the methods of one key run one at a time.
 */
@Aspect
@Component
public class JLockAspect {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    @Around("@annotation(jLock)")
    public Object around(ProceedingJoinPoint point, JLock jLock) throws Throwable {
        ReentrantLock lock = locks.computeIfAbsent(jLock.lockKey(), k -> new ReentrantLock(jLock.lockModel() == LockModel.FAIR));
        if (!lock.tryLock(jLock.waitTime(), TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("could not get the lock " + jLock.lockKey());
        }
        try {
            return point.proceed();
        } finally {
            lock.unlock();
        }
    }
}
