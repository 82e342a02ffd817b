package com.zalderen.pmes.client.jobdescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalderen.pmes.client.credentials.UserPasswordCredential;
import com.zalderen.pmes.types.bes.ApplicationType;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.ExactType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.JobDescriptionType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.bes.RangeType;
import com.zalderen.pmes.types.bes.RangeValueType;
import com.zalderen.pmes.types.bes.ResourcesType;
import com.zalderen.pmes.types.bes.SourceTargetType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * Builds job descriptions with the generators and sends them through XML: the text printJSDL
 * prints, and a marshal/unmarshal with the types.bes package context (as DBController stores
 * jobs). Every value and attribute must come back.
 */
public class JobGeneratorsTest {

    private static final QName HPCPA = new QName("http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa", "HPCProfileApplication");

    @Test
    public void compssJobSurvivesXml() throws Exception {
        UserPasswordCredential cred = new UserPasswordCredential("pmes", "secret");
        COMPSsJobGenerator gen = new COMPSsJobGenerator();
        gen.createJobIdentification("wordcount", "Counts words");
        gen.setExecutable("wordcount.py");
        gen.setVMInfo("compss-image", 5.0);
        gen.setVMCores(2);
        gen.setVMMemory(2.5);
        gen.setMinVMs(1);
        gen.setMaxVMs(3);
        gen.setWallClockTime(30);
        gen.setTracing();
        gen.setLanguage(COMPSsJobGenerator.Language.PYTHON);
        gen.setClasspath("/opt/app/lib");
        gen.createApplication(new URL("ftp://127.0.0.1/apps/wordcount.tar.gz"), cred);
        gen.createStageIn("in.txt", new URL("ftp://127.0.0.1:2121/data/in.txt"), "/home/pmes/in.txt", cred);
        gen.createStageOut("out.txt", "/home/pmes/out.txt", new URL("http://127.0.0.1:8091/res/out.txt"), null, false);
        gen.createZippedStageOut("results", new URL("ftp://127.0.0.1:2121/res/results.zip"), cred, true);
        gen.createArgument(COMPSsJobGenerator.SHAREDPOINT + "/in.txt");
        gen.createArgument("-n 3");
        gen.createLogs(new URL("ftp://127.0.0.1:2121/logs/"), cred);
        gen.generateJobDescription();
        JobDefinitionType job = gen.getJobDefinition();

        JobDescriptionType jd = job.getJobDescription();
        ApplicationType app = jd.getApplication();
        assertEquals("wordcount.tar.gz", app.getApplicationName());
        assertEquals("true", app.getOtherAttributes().get(new QName("Tracing")));
        assertEquals("python", app.getOtherAttributes().get(new QName("lang")));
        assertEquals(Boolean.TRUE, gen.getTracing());
        DataStagingType appStage = jd.getDataStaging().get(0);
        assertEquals("ftp://pmes:secret@127.0.0.1:21/apps/wordcount.tar.gz", appStage.getSource().getURI());
        // app, stage-in, 2 stage-outs, 9 log files with the trace
        assertEquals(13, jd.getDataStaging().size());
        assertEquals("wordcount.py.prv", jd.getDataStaging().get(11).getFileName());
        assertEquals(2.0, jd.getResources().getIndividualCPUCount().getExact().get(0).getValue(), 0);
        assertEquals(3.0, jd.getResources().getTotalCPUCount().getRange().get(0).getUpperBound().getValue(), 0);

        assertSameJob(job, unmarshal(printed(gen::printJSDL)));
        assertSameJob(job, unmarshal(marshal(job)));
    }

    @Test
    public void singleJobSurvivesXml() throws Exception {
        SingleJobGenerator gen = new SingleJobGenerator();
        gen.createApplication("hostname");
        gen.createJobIdentification("single", "Plain job");
        gen.setExecutable("/bin/hostname");
        gen.setVMInfo("debianbase", 2.0);
        gen.setVMCores(1);
        gen.setVMMemory(1.0);
        gen.setWallClockTime(10);
        gen.setClasspath("/opt/lib");
        gen.createStageIn("in.dat", new URL("http://127.0.0.1:8091/data/in.dat"), null);
        gen.createStageOut("out.dat", new URL("ftp://127.0.0.1/res/out.dat"), new UserPasswordCredential("pmes", "pmes"), true);
        gen.createArgument(SingleJobGenerator.SHAREDPOINT + "/in.dat");
        gen.createArgument("-v");
        gen.createLogs(new URL("ftp://127.0.0.1:2121/logs/"), null);
        gen.generateJobDescription();
        JobDefinitionType job = gen.getJobDefinition();

        JobDescriptionType jd = job.getJobDescription();
        // createApplication(String) names the application and stages nothing in
        assertEquals("hostname", jd.getApplication().getApplicationName());
        assertEquals(5, jd.getDataStaging().size());
        assertEquals("in.dat", jd.getDataStaging().get(0).getFileName());
        assertNull(jd.getDataStaging().get(0).getOtherAttributes().get(new QName("Direction")));
        assertEquals("ftp://pmes:pmes@127.0.0.1:21/res/out.dat", jd.getDataStaging().get(1).getTarget().getURI());

        assertSameJob(job, unmarshal(printed(gen::printJSDL)));
        assertSameJob(job, unmarshal(marshal(job)));
    }

    private interface Printer {
        void print() throws Exception;
    }

    /** The document printJSDL prints after its "JSDL -> " label. */
    private static String printed(Printer printer) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            printer.print();
        } finally {
            System.setOut(out);
        }
        String text = buf.toString("UTF-8");
        System.out.print(text);
        return text.substring(text.indexOf("JSDL -> ") + "JSDL -> ".length());
    }

    private static JAXBContext context() throws Exception {
        return JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
    }

    private static String marshal(JobDefinitionType job) throws Exception {
        StringWriter writer = new StringWriter();
        context().createMarshaller().marshal(new ObjectFactory().createJobDefinition(job), writer);
        return writer.toString();
    }

    private static JobDefinitionType unmarshal(String xml) throws Exception {
        JAXBElement<?> e = (JAXBElement<?>) context().createUnmarshaller().unmarshal(new StringReader(xml));
        return (JobDefinitionType) e.getValue();
    }

    private static void assertSameJob(JobDefinitionType expected, JobDefinitionType actual) {
        JobDescriptionType e = expected.getJobDescription();
        JobDescriptionType a = actual.getJobDescription();
        assertEquals(e.getJobIdentification().getJobName(), a.getJobIdentification().getJobName());
        assertEquals(e.getJobIdentification().getDescription(), a.getJobIdentification().getDescription());
        assertEquals(e.getJobIdentification().getJobProject(), a.getJobIdentification().getJobProject());

        assertEquals(e.getApplication().getApplicationName(), a.getApplication().getApplicationName());
        assertEquals(e.getApplication().getOtherAttributes(), a.getApplication().getOtherAttributes());
        assertEquals(1, a.getApplication().getAny().size());
        Object any = a.getApplication().getAny().get(0);
        assertTrue("HPC profile is not a JAXBElement: " + any, any instanceof JAXBElement);
        assertEquals(HPCPA, ((JAXBElement<?>) any).getName());
        HPCProfileApplicationType eh = (HPCProfileApplicationType) ((JAXBElement<?>) e.getApplication().getAny().get(0)).getValue();
        HPCProfileApplicationType ah = (HPCProfileApplicationType) ((JAXBElement<?>) any).getValue();
        assertEquals(eh.getExecutable(), ah.getExecutable());
        assertEquals(eh.getArgument(), ah.getArgument());

        ResourcesType er = e.getResources();
        ResourcesType ar = a.getResources();
        assertEquals(er.getOperatingSystem().getDescription(), ar.getOperatingSystem().getDescription());
        assertEquals(er.getCPUArchitecture().getCPUArchitectureName(), ar.getCPUArchitecture().getCPUArchitectureName());
        assertSameRange(er.getIndividualCPUTime(), ar.getIndividualCPUTime());
        assertSameRange(er.getIndividualCPUCount(), ar.getIndividualCPUCount());
        assertSameRange(er.getIndividualPhysicalMemory(), ar.getIndividualPhysicalMemory());
        assertSameRange(er.getIndividualDiskSpace(), ar.getIndividualDiskSpace());
        assertSameRange(er.getTotalCPUCount(), ar.getTotalCPUCount());

        assertEquals(e.getDataStaging().size(), a.getDataStaging().size());
        for (int i = 0; i < e.getDataStaging().size(); i++) {
            DataStagingType eds = e.getDataStaging().get(i);
            DataStagingType ads = a.getDataStaging().get(i);
            assertEquals(eds.getFileName(), ads.getFileName());
            assertEquals(uri(eds.getSource()), uri(ads.getSource()));
            assertEquals(uri(eds.getTarget()), uri(ads.getTarget()));
            assertEquals(eds.getOtherAttributes(), ads.getOtherAttributes());
        }
    }

    private static String uri(SourceTargetType st) {
        return st == null ? null : st.getURI();
    }

    private static void assertSameRange(RangeValueType e, RangeValueType a) {
        List<ExactType> ee = e.getExact();
        assertEquals(ee.size(), a.getExact().size());
        for (int i = 0; i < ee.size(); i++) {
            assertEquals(ee.get(i).getValue(), a.getExact().get(i).getValue(), 0);
        }
        List<RangeType> re = e.getRange();
        assertEquals(re.size(), a.getRange().size());
        for (int i = 0; i < re.size(); i++) {
            assertEquals(re.get(i).getLowerBound().getValue(), a.getRange().get(i).getLowerBound().getValue(), 0);
            assertEquals(re.get(i).getUpperBound().getValue(), a.getRange().get(i).getUpperBound().getValue(), 0);
        }
    }
}
