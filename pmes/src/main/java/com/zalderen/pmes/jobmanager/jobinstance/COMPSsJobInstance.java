package com.zalderen.pmes.jobmanager.jobinstance;

import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.PropertyType;

import dorrenor.types.project.jaxb.CloudProviderType;
import dorrenor.types.project.jaxb.CloudType;
import dorrenor.types.project.jaxb.ImageListType;
import dorrenor.types.project.jaxb.ImageType;
import dorrenor.types.project.jaxb.InstancesListTypes;
import dorrenor.types.project.jaxb.ObjectFactory;
import dorrenor.types.project.jaxb.PackageType;
import dorrenor.types.project.jaxb.ProjectType;
import dorrenor.types.project.jaxb.ResourceType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ogf.saga.job.JobDescription;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A COMPSs application: run by the COMPSs runtime (runcompss) on a master VM, which may add
 * worker VMs up to the JSDL's maximum. Its project and resources documents are written to TEMP_DIR
 * (project_<id>.xml, resources_<id>.xml) and deployed to the master's COMPSs configuration
 * directories. The runtime works in COMPSs_WDIR/<executable>, where the outputs are staged out from.
 */
public class COMPSsJobInstance extends JobInstance {

	/** Attribute marking the stage-outs of the runtime's own files, which it leaves in the VM user's home */
	private static final QName COMPSS_LOG = new QName("Compsslog");

	public COMPSsJobInstance(String id, String userName, JobDefinitionType jsdl) {
		super(id, userName, jsdl, ConfigManager.getConfigManager().COMPSs_JOB_TAG);
		setWorkingDir(configManager.COMPSs_WDIR);
		setProject(configManager.TEMP_DIR + "/project_" + id + ".xml");
		setResources(configManager.TEMP_DIR + "/resources_" + id + ".xml");
		markRuntimeLogs();
	}

	/**
	 * The master plus up to the JSDL's maximum of workers.
	 */
	@Override
	public int getNumOfVMs() {
		return 1 + getMaxNumOfVMs();
	}

	/**
	 * The stage-outs of the files the runtime writes in the VM user's home (its log, resources
	 * log, graph and its PDF, trace, packed jobs logs) are marked Compsslog, so the stagers take them
	 * from there rather than from the application's working dir.
	 */
	private void markRuntimeLogs() {
		String exe = getExecutable();
		List<String> names = new ArrayList<String>();
		names.add(new File(configManager.COMPSs_LOG).getName());
		names.add(new File(configManager.COMPSs_RESOURCESLOG).getName());
		names.add(configManager.COMPSs_JOBSLOG + ".tar.gz");
		if (exe != null) {
			names.add(exe + ".dot");
			names.add(exe + ".dot.pdf");
			names.add(exe + ".prv");
		}
		for (DataStagingType ds : getDataStaging()) {
			if (ds.getTarget() != null && ds.getSource() == null && names.contains(ds.getFileName())
					&& ds.getOtherAttributes().get(new QName("Syslog")) == null) {
				ds.getOtherAttributes().put(COMPSS_LOG, "true");
			}
		}
	}

	/** Path on the master where the project document is deployed */
	private String getRemoteProject() {
		return configManager.COMPSs_LOCATION + "/configuration/xml/projects/" + new File(getProject()).getName();
	}

	/** Path on the master where the resources document is deployed */
	private String getRemoteResources() {
		return configManager.COMPSs_LOCATION + "/configuration/xml/resources/" + new File(getResources()).getName();
	}

	/**
	 * runcompss with the application's language, classpath (the deployment path when the JSDL
	 * gives none), working dir, project and resources, graph, tracing and monitoring options, then
	 * the executable and its arguments.
	 */
	@Override
	public JobDescription getJobDescription() throws Exception {
		java.util.Map<QName, String> attrs = getJsdl().getJobDescription().getApplication().getOtherAttributes();
		List<String> args = new ArrayList<String>();
		String lang = attrs.get(new QName("lang"));
		args.add("--lang=" + (lang == null ? "java" : lang));
		String classpath = attrs.get(new QName("classpath"));
		args.add("--classpath=" + (classpath == null ? configManager.APP_DEPLOY_PATH : replacePlaceholders(classpath)));
		args.add("--wdir=" + getWorkingDir());
		args.add("--project=" + getRemoteProject());
		args.add("--resources=" + getRemoteResources());
		args.add("--graph=" + configManager.COMPSs_GENGRAPH);
		if (attrs.get(new QName("Tracing")) != null) {
			args.add("--tracing=true");
		}
		if (configManager.COMPSs_MONITORFREQ != null && configManager.COMPSs_MONITORFREQ > 0) {
			args.add("--monitoring=" + (configManager.COMPSs_MONITORFREQ * 1000));
		}
		args.add(getExecutable());
		args.addAll(getArguments());
		return createJobDescription(configManager.COMPSs_LOCATION + "/scripts/user/runcompss", args, null);
	}

	/**
	 * Writes the project and resources documents of the job to their TEMP_DIR files.
	 *
	 * @param instanceType provider's instance type of the job's VMs
	 */
	public void writeCOMPSsConfigFiles(String instanceType) throws Exception {
		// Project: the cloud the runtime may grow into, with the job's image and instance type
		ImageType image = new ImageType();
		image.setName(getVMImage());
		image.setInstallDir(configManager.COMPSs_LOCATION);
		image.setWorkingDir(getWorkingDir());
		image.setUser(configManager.CLOUD_VM_USER);
		image.setCPUs(getVMCores());
		image.setMemory(getVMMemory());
		image.setDiskSize(getDiskSize());
		if (getAppName() != null) {
			PackageType pkg = new PackageType();
			pkg.setSource(configManager.APP_DEPLOY_PATH + "/" + getAppName());
			pkg.setTarget(configManager.APP_DEPLOY_PATH);
			image.getPackage().add(pkg);
		}
		ImageListType images = new ImageListType();
		images.getImage().add(image);

		InstancesListTypes instances = new InstancesListTypes();
		ResourceType instance = new ResourceType();
		instance.setName(instanceType);
		instances.getResource().add(instance);

		CloudProviderType provider = new CloudProviderType();
		provider.setName(configManager.CLOUD_PROVIDER_NAME);
		provider.setLimitOfVMs(getMaxNumOfVMs());
		if (configManager.CLOUD_CONNECTOR_PROPS != null) {
			for (PropertyType p : configManager.CLOUD_CONNECTOR_PROPS) {
				dorrenor.types.project.jaxb.PropertyType prop = new dorrenor.types.project.jaxb.PropertyType();
				prop.setName(p.getName());
				prop.setValue(p.getValue());
				provider.getProperty().add(prop);
			}
		}
		provider.setImageList(images);
		provider.setInstanceTypes(instances);

		CloudType cloud = new CloudType();
		cloud.setInitialVMs(getMinNumOfVMs());
		cloud.setMinVMCount(getMinNumOfVMs());
		cloud.setMaxVMCount(getMaxNumOfVMs());
		cloud.getProvider().add(provider);

		ProjectType project = new ProjectType();
		project.setCloud(cloud);

		Marshaller m = JAXBContext.newInstance(ProjectType.class).createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(new ObjectFactory().createProject(project), new File(getProject()));

		// Resources: the provider and the connector the runtime reaches it with
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("ResourceList");
		doc.appendChild(root);
		Element cp = doc.createElement("CloudProvider");
		cp.setAttribute("name", configManager.CLOUD_PROVIDER_NAME);
		root.appendChild(cp);
		Element server = doc.createElement("Server");
		server.setTextContent(configManager.CLOUD_SERVER);
		cp.appendChild(server);
		Element connector = doc.createElement("Connector");
		connector.setTextContent(configManager.COMPSs_CONNECTOR);
		cp.appendChild(connector);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(new File(getResources())));
	}
}
