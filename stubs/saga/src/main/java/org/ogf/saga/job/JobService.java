// Stand-in: SAGA API (org.ogf.saga) written for this project; a resource manager that runs jobs.
package org.ogf.saga.job;

import org.ogf.saga.error.BadParameterException;

public interface JobService {

    /**
     * Creates a job in state NEW; nothing is contacted until {@link Job#run()}.
     *
     * @throws BadParameterException if the description has no executable
     */
    Job createJob(JobDescription jd) throws BadParameterException;
}
