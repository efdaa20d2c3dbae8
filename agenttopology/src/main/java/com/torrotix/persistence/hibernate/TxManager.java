package com.torrotix.persistence.hibernate;

import com.torrotix.commons.util.Check;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * One Hibernate transaction per thread.
 * <p>
 * A {@link #begin()} inside an open one joins it on the same Session, and only the outermost {@link #commit()}
 * commits. An {@link #end()} without a {@link #commit()} at its level rolls the whole transaction back.
 * {@link #forceBegin()} opens a separate transaction on its own Session even while one is open;
 * {@link #forceEnd()} ends it and restores the one before.
 */
public class TxManager {

    /**
     * One per begin or forceBegin that opens a transaction. previous is the one it suspended, and
     * depth counts joined begin calls.
     */
    private static final class Tx {
        final Tx previous;
        final Session session;
        final Transaction transaction;
        final List<Runnable> postCommitWork = new ArrayList<Runnable>();
        int depth = 1;
        /**
         * Set by commit and cleared by every end, so each level must commit before its own end.
         */
        boolean levelCommitted;
        /**
         * Once set, it stays set until the outermost end.
         */
        boolean rollbackOnly;

        Tx(Tx previous, Session session) {
            this.previous = previous;
            this.session = session;
            // The transaction starts here, so a Tx never exists without one.
            this.transaction = session.beginTransaction();
        }
    }

    private final SessionFactory sessionFactory;
    /**
     * Per thread, so this manager never hands one Session to two threads.
     */
    private final ThreadLocal<Tx> current = new ThreadLocal<Tx>();

    public TxManager(SessionFactory sessionFactory) {
        Check.nonNull(sessionFactory);
        this.sessionFactory = sessionFactory;
    }

    /** Begins a transaction, or joins the one open on this thread. */
    public void begin() {
        Tx tx = current.get();
        if (tx == null) {
            current.set(new Tx(null, sessionFactory.openSession()));
        }
        else {
            // Joins the open transaction: same Session, and nothing new is opened.
            tx.depth++;
        }
    }

    /** Begins a separate transaction on its own Session, even while one is open on this thread. */
    public void forceBegin() {
        // The open transaction stays untouched until this one's outermost end restores it.
        current.set(new Tx(current.get(), sessionFactory.openSession()));
    }

    /** Commits at the outermost level; an inner level only marks itself committed. */
    public void commit() {
        Tx tx = currentTx();
        if (tx.depth > 1) {
            tx.levelCommitted = true;
            return;
        }
        // An inner end without commit fails the outermost commit here; end then rolls everything
        // back.
        if (tx.rollbackOnly) {
            throw new IllegalStateException("Transaction was ended without commit at an inner level");
        }
        tx.transaction.commit();
        tx.levelCommitted = true;
        // Copied and cleared before running, so each task runs at most once. If one throws, the
        // rest are dropped and commit throws after the data is committed.
        List<Runnable> work = new ArrayList<Runnable>(tx.postCommitWork);
        tx.postCommitWork.clear();
        for (Runnable r : work) {
            r.run();
        }
    }

    /** Ends the current level; the outermost level rolls back what was not committed and closes the Session. */
    public void end() {
        Tx tx = currentTx();
        if (!tx.levelCommitted) {
            tx.rollbackOnly = true;
        }
        // The enclosing level must make its own commit call.
        tx.levelCommitted = false;
        // Only the outermost end touches the database or Session.
        if (--tx.depth > 0) {
            return;
        }
        try {
            // A committed transaction no longer allows rollback, so only uncommitted work is
            // undone.
            if (tx.transaction.getStatus().canRollback()) {
                tx.transaction.rollback();
            }
        }
        finally {
            // Runs even if rollback throws, so the Session is closed and the thread's state is
            // restored.
            tx.session.close();
            if (tx.previous == null) {
                // Removed rather than set to null, so no entry lingers on pooled threads.
                current.remove();
            }
            else {
                current.set(tx.previous);
            }
        }
    }

    /** Ends the transaction begun by {@link #forceBegin()} and restores the one before. */
    public void forceEnd() {
        // Restores the earlier transaction only when this brings the forced one's depth to zero.
        end();
    }

    /** Queues work to run after the current transaction commits; it is dropped on rollback. */
    public void queuePostCommitWork(Runnable work) {
        Check.nonNull(work);
        // Attaches to the innermost transaction, so work queued after forceBegin waits for that
        // commit.
        currentTx().postCommitWork.add(work);
    }

    public Session getSession() {
        return currentTx().session;
    }

    private Tx currentTx() {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction open on this thread");
        }
        return tx;
    }
}
