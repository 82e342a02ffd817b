package com.zalderen.pmes.types.connectors;

/**
 * 
 * Connector interface.
 * 
 *
 */
public interface Connector {

	/**
	 * Deploys a VM.
	 * 
	 * @param templateName
	 *            Template to be deployed.
	 * @param username
	 *            VM access user name.
	 * @param password
	 *            VM access password.
	 * @param resReq
	 *            Provided resource requirements for the VM.
	 * @param template
	 *            Template description.
	 * @return New VM identifier.
	 * @throws ConnectorException
	 *             if cannot execute operation correctly.
	 */
	public String powerOn(String holderID, String templateName, String username,
			String password, String resReq, String template,
			TemplatesType plan) throws ConnectorException;

	/**
	 * Terminates a VM.
	 * 
	 * @param vm
	 *            VM identifier.
	 * @throws ConnectorException
	 *             if cannot execute operation correctly.
	 */
	public void terminateVM(String vm) throws ConnectorException;

        /**
         * Acts on a whole job instance rather than one VM identifier. As with terminateVM,
         * failures surface as ConnectorException.
         */
        public void terminateVMs(JobInstance ji) throws ConnectorException;


	/**
	 * Retrieves VM public IP.
	 * 
	 * @param vm
	 *            VM to be queried.
	 * @return IP such as xxx.xxx.xxx.xxx
	 * @throws ConnectorException
	 */
	public String getIP(String vm) throws ConnectorException;

	/**
	 * Waits for the VM creation.
	 * 
	 * @param vm
	 *            VM to be queried.
	 * @throws ConnectorException
	 */
	public void waitCreation(String vm) throws ConnectorException;



        /**
         * Takes a working directory, the VM's IP and an OS name, and reports failure by
         * ConnectorException.
         */
        public void executeTask(String ewdir, String vmIP, String os) throws ConnectorException;

        /**
         * This method and getVMSpecs declare no checked exception, so implementations cannot
         * report failure through ConnectorException here.
         */
        public String classifyMachine(int cores, float mem, float disk, TemplatesType template);

        public VM getVMSpecs(TemplatesType template, String arch);

}
