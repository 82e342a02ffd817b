// Stand-in: SAGA API (org.ogf.saga) written for this project; describes the program a job runs.
package org.ogf.saga.job;

import org.ogf.saga.error.DoesNotExistException;
import org.ogf.saga.error.IncorrectStateException;

/**
 * Attributes of a job. Scalar: {@link #EXECUTABLE}, {@link #WORKINGDIRECTORY}, {@link #OUTPUT},
 * {@link #ERROR}. Vector: {@link #ARGUMENTS}. An attribute never set reads
 * as "" (scalar) or as an empty array (vector).
 */
public interface JobDescription {

    /** Program to run on the remote host (found through the remote PATH if it has no "/"). */
    String EXECUTABLE = "Executable";

    /** Arguments; each element reaches the program as one argument, without shell expansion. */
    String ARGUMENTS = "Arguments";

    /** Remote directory the program runs in; the remote home directory when not set. */
    String WORKINGDIRECTORY = "WorkingDirectory";

    /** Local file (on the host running this code) receiving the program's standard output. */
    String OUTPUT = "Output";

    /** Local file (on the host running this code) receiving the program's standard error. */
    String ERROR = "Error";

    /**
     * @throws DoesNotExistException if the attribute is not one of the above
     * @throws IncorrectStateException if the attribute is a vector attribute
     */
    String getAttribute(String key) throws DoesNotExistException, IncorrectStateException;

    /**
     * @throws DoesNotExistException if the attribute is not one of the above
     * @throws IncorrectStateException if the attribute is a vector attribute
     */
    void setAttribute(String key, String value) throws DoesNotExistException,
            IncorrectStateException;

    /**
     * @throws DoesNotExistException if the attribute is not one of the above
     * @throws IncorrectStateException if the attribute is a scalar attribute
     */
    String[] getVectorAttribute(String key) throws DoesNotExistException,
            IncorrectStateException;

    /**
     * @throws DoesNotExistException if the attribute is not one of the above
     * @throws IncorrectStateException if the attribute is a scalar attribute
     */
    void setVectorAttribute(String key, String[] values) throws DoesNotExistException,
            IncorrectStateException;
}
