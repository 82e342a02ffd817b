package com.zalderen.pmes.jobmanager.jobinstance;

import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.util.ConfigManager;

import org.ogf.saga.job.JobDescription;

/**
 * A plain job: one program on one VM. It runs in its own directory of the shared working dir,
 * where its inputs are staged in and its outputs are staged out from.
 */
public class SingleJobInstance extends JobInstance {

	public SingleJobInstance(String id, String userName, JobDefinitionType jsdl) {
		super(id, userName, jsdl, ConfigManager.getConfigManager().SINGLE_JOB_TAG);
		setWorkingDir(getSharedPoint());
	}

	@Override
	public int getNumOfVMs() {
		return 1;
	}

	/**
	 * The executable with its placeholders replaced. A relative path with a directory
	 * ("myapp/run.sh") names a file of the deployed application package, so it is taken from the
	 * deployment path; a bare name is looked up in the VM's PATH.
	 */
	private String getRemoteExecutable() {
		String exe = replacePlaceholders(getExecutable());
		if (!exe.startsWith("/") && exe.contains("/")) {
			exe = configManager.APP_DEPLOY_PATH + "/" + exe;
		}
		return exe;
	}

	@Override
	public JobDescription getJobDescription() throws Exception {
		return createJobDescription(getRemoteExecutable(), getArguments(), getWorkingDir());
	}
}
