// Stand-in: implementation of the SAGA API written for this project; a job run over SSH exec, its output written to local files.
package org.ogf.saga.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ogf.saga.context.Context;
import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;
import org.ogf.saga.error.NoSuccessException;
import org.ogf.saga.error.SagaException;
import org.ogf.saga.job.Job;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.monitoring.Callback;
import org.ogf.saga.session.Session;
import org.ogf.saga.task.State;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

/**
 * The remote command is "echo $$ &amp;&amp; cd WD &amp;&amp; exec EXE ARGS...", each word
 * single-quoted. sshd starts the command's shell as the leader of a new session, and exec keeps
 * its process id, so the first output line is the id of the process group that cancel() kills.
 * The remaining standard output and the standard error go to the local Output and Error files
 * as they arrive.
 *
 * State details follow the JavaGAT adaptor's names, which the callers match on:
 * PRE_STAGING (output files opened, connecting), RUNNING (program started), POST_STAGING
 * (program ended, output files closing), then STOPPED, or SUBMISSION_ERROR if the program could
 * not be run.
 */
class JobImpl implements Job {

    private static final Logger LOG = Logger.getLogger("org.ogf.saga.job");
    private static final String DETAIL_PREFIX = "JavaGAT.";
    private static final int CHANNEL_TIMEOUT_MS = 30000;
    private static final long TERM_GRACE_MS = 10000;
    private static final long KILL_GRACE_MS = 5000;
    private static final long DISCONNECT_GRACE_MS = 5000;

    private final Session session;
    private final URLImpl service;
    private final JobDescriptionImpl jd;

    private final Map<String, Map<Integer, Callback>> callbacks = new LinkedHashMap<String, Map<Integer, Callback>>();
    private int nextCookie = 1;

    private volatile State state = State.NEW;
    private boolean finished = false;
    private boolean cancelRequested = false;
    private com.jcraft.jsch.Session ssh = null;
    private String pid = null;
    private Integer exitCode = null;
    private SagaException failure = null;

    JobImpl(Session session, URLImpl service, JobDescriptionImpl jd) {
        this.session = session;
        this.service = service;
        this.jd = jd;
        callbacks.put(JOB_STATE, new LinkedHashMap<Integer, Callback>());
        callbacks.put(JOB_STATEDETAIL, new LinkedHashMap<Integer, Callback>());
    }

    @Override
    public void run() throws IncorrectStateException {
        synchronized (this) {
            if (state != State.NEW) {
                throw new IncorrectStateException("Job can only be run once; it is " + state);
            }
            state = State.RUNNING;
        }
        fire(JOB_STATE, State.RUNNING.name());
        Thread runner = new Thread(this::execute, "saga-job " + service.getHost());
        runner.setDaemon(true);
        runner.start();
    }

    @Override
    public void waitFor() throws IncorrectStateException, NoSuccessException {
        synchronized (this) {
            if (state == State.NEW) {
                throw new IncorrectStateException("Job was never run");
            }
            while (!finished) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new NoSuccessException("Interrupted while waiting for the job", e);
                }
            }
        }
    }

    @Override
    public void cancel() throws IncorrectStateException, NoSuccessException {
        boolean wasNew;
        com.jcraft.jsch.Session sshNow;
        String pidNow;
        synchronized (this) {
            if (state != State.NEW && state != State.RUNNING) {
                throw new IncorrectStateException("Job is already " + state);
            }
            cancelRequested = true;
            wasNew = state == State.NEW;
            if (wasNew) {
                // Never run: nothing remote to stop, and run() now refuses to start it.
                state = State.CANCELED;
                finished = true;
                notifyAll();
            }
            sshNow = ssh;
            pidNow = pid;
        }
        if (wasNew) {
            fire(JOB_STATE, State.CANCELED.name());
            return;
        }
        // Without a process id yet, the runner kills the process as soon as it learns the id.
        if (sshNow != null && pidNow != null) {
            kill(sshNow, pidNow, "TERM");
        }
        if (awaitFinished(TERM_GRACE_MS)) {
            return;
        }
        synchronized (this) {
            sshNow = ssh;
            pidNow = pid;
        }
        if (sshNow != null && pidNow != null) {
            kill(sshNow, pidNow, "KILL");
        }
        if (awaitFinished(KILL_GRACE_MS)) {
            return;
        }
        // Still connecting or the connection hangs: drop it, which ends the runner's reads.
        if (sshNow != null) {
            sshNow.disconnect();
        }
        if (!awaitFinished(DISCONNECT_GRACE_MS + CHANNEL_TIMEOUT_MS)) {
            throw new NoSuccessException("Job on " + service.getHost() + " did not stop after cancel");
        }
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public synchronized void rethrow() throws SagaException {
        if (state == State.FAILED && failure != null) {
            throw failure;
        }
    }

    @Override
    public synchronized String getAttribute(String key) throws DoesNotExistException,
            IncorrectStateException {
        if (!EXITCODE.equals(key)) {
            throw new DoesNotExistException("Job has no attribute '" + key + "'");
        }
        if (!finished) {
            throw new IncorrectStateException("Job is " + state + "; its exit code is not known yet");
        }
        if (exitCode == null) {
            throw new DoesNotExistException("Job ended " + state + " without an exit code");
        }
        return exitCode.toString();
    }

    @Override
    public int addCallback(String name, Callback cb) throws DoesNotExistException,
            IncorrectStateException {
        synchronized (callbacks) {
            Map<Integer, Callback> m = callbacks.get(name);
            if (m == null) {
                throw new DoesNotExistException("Job has no metric '" + name + "' (has "
                        + callbacks.keySet() + ")");
            }
            if (state != State.NEW && state != State.RUNNING) {
                throw new IncorrectStateException("Job is already " + state);
            }
            int cookie = nextCookie++;
            m.put(cookie, cb);
            return cookie;
        }
    }

    /** Body of the runner thread started by run(). */
    private void execute() {
        OutputStream out = null;
        OutputStream err = null;
        ChannelExec channel = null;
        com.jcraft.jsch.Session conn = null;
        int status = -1;
        boolean started = false;
        SagaException error = null;
        try {
            fire(JOB_STATEDETAIL, DETAIL_PREFIX + "PRE_STAGING");
            out = openOutput(jd.scalar(JobDescription.OUTPUT));
            err = openOutput(jd.scalar(JobDescription.ERROR));
            conn = SshConnector.connect(service.getUser(), service.getHost(), service.getPort());
            synchronized (this) {
                ssh = conn;
                if (cancelRequested) {
                    throw new NoSuccessException("Job cancelled before it started");
                }
            }
            channel = (ChannelExec) conn.openChannel("exec");
            channel.setCommand(command());
            // An empty standard input: the program reads end-of-file at once.
            channel.setInputStream(new ByteArrayInputStream(new byte[0]));
            channel.setErrStream(err != null ? err : OutputStream.nullOutputStream(), true);
            InputStream stdout = channel.getInputStream();
            channel.connect(CHANNEL_TIMEOUT_MS);
            started = true;
            fire(JOB_STATEDETAIL, DETAIL_PREFIX + "RUNNING");

            String firstLine = readLine(stdout);
            boolean killNow;
            synchronized (this) {
                if (firstLine != null && firstLine.trim().matches("[0-9]+")) {
                    pid = firstLine.trim();
                } else if (firstLine != null && out != null) {
                    // Not the process id (the login shell printed something): keep it as output.
                    out.write((firstLine + "\n").getBytes("UTF-8"));
                }
                killNow = cancelRequested && pid != null;
            }
            if (killNow) {
                kill(conn, pid, "TERM");
            }
            pump(stdout, out);
            while (!channel.isClosed() && conn.isConnected()) {
                Thread.sleep(20);
            }
            status = channel.getExitStatus();
            fire(JOB_STATEDETAIL, DETAIL_PREFIX + "POST_STAGING");
        } catch (SagaException e) {
            error = e;
        } catch (JSchException | IOException e) {
            error = new NoSuccessException("Job on " + service.getHost() + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error = new NoSuccessException("Job runner interrupted", e);
        } catch (RuntimeException e) {
            // Whatever went wrong, the job must still reach a final state for its waiters.
            error = new NoSuccessException("Job on " + service.getHost() + " failed: " + e, e);
        } finally {
            closeQuietly(out);
            closeQuietly(err);
            if (channel != null) {
                channel.disconnect();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        State end;
        synchronized (this) {
            if (cancelRequested) {
                end = State.CANCELED;
            } else if (error != null) {
                end = State.FAILED;
                failure = error;
            } else if (status < 0) {
                // OpenSSH sends no exit status for a program killed by a signal.
                end = State.FAILED;
                failure = new NoSuccessException("Job on " + service.getHost()
                        + " ended without an exit status (killed by a signal, or connection lost)");
            } else {
                exitCode = status;
                end = status == 0 ? State.DONE : State.FAILED;
            }
        }
        if (error != null && !started) {
            LOG.log(Level.FINE, "Job on " + service.getHost() + " could not be started", error);
            fire(JOB_STATEDETAIL, DETAIL_PREFIX + "SUBMISSION_ERROR");
        } else {
            fire(JOB_STATEDETAIL, DETAIL_PREFIX + "STOPPED");
        }
        state = end;
        fire(JOB_STATE, end.name());
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

    /** @return the command line run by the remote shell */
    private String command() {
        StringBuilder c = new StringBuilder("echo $$");
        String wd = jd.scalar(JobDescription.WORKINGDIRECTORY);
        if (wd != null) {
            c.append(" && cd ").append(quote(wd));
        }
        c.append(" && exec ").append(quote(jd.scalar(JobDescription.EXECUTABLE)));
        for (String a : jd.vector(JobDescription.ARGUMENTS)) {
            c.append(' ').append(quote(a));
        }
        return c.toString();
    }

    /** Signals the job's process group (or the process alone if it leads none). */
    private void kill(com.jcraft.jsch.Session conn, String processId, String signal) {
        ChannelExec k = null;
        try {
            k = (ChannelExec) conn.openChannel("exec");
            k.setCommand("kill -" + signal + " -- -" + processId + " 2>/dev/null || kill -"
                    + signal + " " + processId);
            k.setInputStream(new ByteArrayInputStream(new byte[0]));
            k.connect(CHANNEL_TIMEOUT_MS);
            long end = System.currentTimeMillis() + CHANNEL_TIMEOUT_MS;
            while (!k.isClosed() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (JSchException e) {
            LOG.log(Level.WARNING, "Cannot send " + signal + " to job " + processId + " on "
                    + service.getHost(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (k != null) {
                k.disconnect();
            }
        }
    }

    private synchronized boolean awaitFinished(long millis) throws NoSuccessException {
        long end = System.currentTimeMillis() + millis;
        while (!finished) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NoSuccessException("Interrupted while cancelling the job", e);
            }
        }
        return true;
    }

    /** Calls the callbacks of a metric; one that returns false is removed. */
    private void fire(String metric, String value) {
        List<Map.Entry<Integer, Callback>> targets;
        synchronized (callbacks) {
            targets = new ArrayList<Map.Entry<Integer, Callback>>(callbacks.get(metric).entrySet());
        }
        Context ctx = SshConnector.callbackContext(session);
        for (Map.Entry<Integer, Callback> t : targets) {
            boolean keep = true;
            try {
                keep = t.getValue().cb(this, new MetricImpl(metric, value), ctx);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Callback on " + metric + " = " + value + " failed", e);
            }
            if (!keep) {
                synchronized (callbacks) {
                    callbacks.get(metric).remove(t.getKey());
                }
            }
        }
    }

    private static OutputStream openOutput(String file) throws NoSuccessException {
        if (file == null) {
            return null;
        }
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new NoSuccessException("Cannot open job output file " + file + ": " + e.getMessage(), e);
        }
    }

    /** @return the first line of the stream (without the newline), or null at end of stream */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                return line.toString("UTF-8");
            }
            line.write(b);
        }
        return line.size() > 0 ? line.toString("UTF-8") : null;
    }

    /** Copies the stream to the output file (or drops it when there is none) until it ends. */
    private static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (out != null) {
                out.write(buf, 0, n);
                out.flush();
            }
        }
    }

    private static void closeQuietly(OutputStream s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot close job output file", e);
        }
    }

    /** @return the value as one word for a POSIX shell: 'it'\''s' for it's */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
