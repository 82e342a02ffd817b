package com.zalderen.pmes.jobmanager.scheduler;

import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;

import java.util.Comparator;

/**
 * Shortest job next: the waiting job with the shortest wall clock limit starts first. Between jobs
 * of the same limit, the one needing fewer cores, then less memory, then the one submitted first.
 */
public class SJNScheduler extends JobScheduler {

	private static final Comparator<JobInstance> SHORTEST_FIRST = new Comparator<JobInstance>() {
		@Override
		public int compare(JobInstance a, JobInstance b) {
			JobNeeds na = a.getJobNeeds();
			JobNeeds nb = b.getJobNeeds();
			int c = Integer.compare(a.getWallClockLimit(), b.getWallClockLimit());
			if (c == 0) {
				c = Integer.compare(na.getCores(), nb.getCores());
			}
			if (c == 0) {
				c = Float.compare(na.getMem(), nb.getMem());
			}
			if (c == 0 && a.getSubmitDate() != null && b.getSubmitDate() != null) {
				c = a.getSubmitDate().compareTo(b.getSubmitDate());
			}
			return c;
		}
	};

	public SJNScheduler() {
		logger.info("* Loading SJNScheduler (shortest job next)");
	}

	@Override
	protected Comparator<JobInstance> getOrder() {
		return SHORTEST_FIRST;
	}
}
