// Stand-in: implementation of the SAGA API written for this project; runs jobs over SSH exec (commandlinessh://user@host).
package org.ogf.saga.impl;

import org.ogf.saga.error.BadParameterException;
import org.ogf.saga.error.IncorrectURLException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.job.Job;
import org.ogf.saga.job.JobDescription;
import org.ogf.saga.job.JobService;
import org.ogf.saga.session.Session;
import org.ogf.saga.url.URL;

public class JobServiceImpl implements JobService {

    private final Session session;
    private final URLImpl url;

    public JobServiceImpl(Session session, URL rm) throws NotImplementedException,
            IncorrectURLException {
        try {
            this.url = rm instanceof URLImpl ? (URLImpl) rm : URLImpl.parse(rm.getString());
        } catch (BadParameterException e) {
            throw new IncorrectURLException("Bad job service URL " + rm, e);
        }
        // Only the commandlinessh scheme is accepted, and any other gives NotImplementedException.
        // The SAGA library chooses among several job adaptors by scheme.
        if (!"commandlinessh".equals(url.getScheme())) {
            throw new NotImplementedException("No job adaptor for URL scheme '" + url.getScheme()
                    + "' (" + rm + "); supported: commandlinessh");
        }
        if (url.getHost() == null) {
            throw new IncorrectURLException("No host in job service URL " + rm);
        }
        this.session = session;
    }

    @Override
    public Job createJob(JobDescription jd) throws BadParameterException {
        if (!(jd instanceof JobDescriptionImpl)) {
            throw new BadParameterException("Job description not created by JobFactory");
        }
        JobDescriptionImpl copy = ((JobDescriptionImpl) jd).copy();
        if (copy.scalar(JobDescription.EXECUTABLE) == null) {
            throw new BadParameterException("Job description has no " + JobDescription.EXECUTABLE);
        }
        return new JobImpl(session, url, copy);
    }
}
