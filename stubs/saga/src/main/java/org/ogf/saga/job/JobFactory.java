// Stand-in: SAGA API (org.ogf.saga) written for this project; creates job services and descriptions.
package org.ogf.saga.job;

import org.ogf.saga.error.IncorrectURLException;
import org.ogf.saga.error.NotImplementedException;
import org.ogf.saga.impl.JobDescriptionImpl;
import org.ogf.saga.impl.JobServiceImpl;
import org.ogf.saga.session.SessionFactory;
import org.ogf.saga.url.URL;

public class JobFactory {

    public static JobDescription createJobDescription() {
        return new JobDescriptionImpl();
    }

    /**
     * Creates a job service for commandlinessh://user@host[:port]: jobs run over
     * SSH as that user, authenticated with the default ssh key files.
     *
     * @throws NotImplementedException for another scheme
     * @throws IncorrectURLException if the URL has no host
     */
    public static JobService createJobService(URL rm) throws NotImplementedException,
            IncorrectURLException {
        return new JobServiceImpl(SessionFactory.createSession(), rm);
    }
}
