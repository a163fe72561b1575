package com.draritra.cmp.connector.cloud.storage.block;

import static com.draritra.cmp.mid.probe.APIProxyProbeTest.payload;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/** NetApp block volumes and LUNs through the probe, against the filer stand-in on 127.0.0.1:5200. */
public class NetAppBlockStorageTest {

    private static String ok(String operation, String headers) throws Exception {
        // Only the first record the probe returns is checked; the third argument is null because
        // the password is given directly in Credentials.
        Map<String, String> record = APIProxyProbeTest.run("<to uri=\"blockstorage:netapp\"/>", "{\"Provider\":\"netapp-ontap\","
                + "\"Endpoint\":\"127.0.0.1:5200\",\"Identity\":\"admin\",\"Credentials\":\"netapp1!\",\"BlockStoreOperation\":\""
                + operation + "\"" + headers + "}", null).get(0);
        // The error text is also the assertion message, so a failing operation shows the filer's
        // error in the test report.
        assertNull(record.get("route_error"), record.get("route_error"));
        return payload(record);
    }

    /** No aggregate named: the largest with the Disktype is taken. The filer has no snapshot policy "gold". */
    private static String create(String volume, String type, String lunProfile, String disktype) throws Exception {
        // AdditionalParameters is a JSON document carried as a string inside the header JSON, so
        // its quotes are escaped twice: the Java literal \\\" becomes \" in the outer JSON and "
        // once that string is parsed. lunProfile must arrive escaped the same way, e.g. "{}" or
        // the LUN object built in the LUN test.
        String parameters = "{\\\"VServerName\\\":\\\"vs1\\\",\\\"SnapshotPolicy\\\":\\\"gold\\\",\\\"VolumeProfile\\\":{\\\"LUNProfile\\\":"
                + lunProfile + ",\\\"NASProfile\\\":{},\\\"PerformanceProfile\\\":{\\\"Disktype\\\":\\\"" + disktype + "\\\"},\\\"EfficiencyProfile\\\":{},\\\"ProtectionProfile\\\":{}}}";
        return ok("CreateVolume", ",\"VolumeName\":\"" + volume + "\",\"Size\":\"2\",\"VolumeType\":\"" + type
                + "\",\"AdditionalParameters\":\"" + parameters + "\"");
    }

    private static void delete(String volume) throws Exception {
        // For deletion, the volume name goes inside AdditionalParameters instead of the top-level
        // VolumeName header that create uses.
        ok("DeleteVolume", ",\"AdditionalParameters\":\"{\\\"VServerName\\\":\\\"vs1\\\",\\\"VolumeName\\\":\\\"" + volume
                + "\\\",\\\"Force\\\":\\\"true\\\",\\\"Shared\\\":\\\"0\\\"}\"");
    }

    @Test
    public void volumeIsCreatedListedAndDeleted() throws Exception {
        // Eight characters of a random UUID, e.g. "bv1a2b3c4d", keep the name unique per run.
        String volume = "bv" + UUID.randomUUID().toString().substring(0, 8);
        String created = create(volume, "Plain", "{}", "SSD");
        // No aggregate is named, so aggr2 is expected because it is the one chosen for Disktype
        // SSD, and a plain volume reports a null location.
        assertTrue(created, created.contains("\"volumeName\":\"" + volume + "\"") && created.contains("\"location\":null")
                && created.contains("\"aggregateName\":\"aggr2\""));
        assertTrue(ok("ListVolumes", ",\"VServerName\":\"vs1\"").contains("\"volumeName\":\"" + volume + "\""));
        delete(volume);
        // After deletion the same listing must no longer contain the name.
        assertFalse(ok("ListVolumes", ",\"VServerName\":\"vs1\"").contains("\"volumeName\":\"" + volume + "\""));
        // no VolumeProfile at all, and a VolumeProfile with one sub-profile only
        for (String profile : new String[] { "", ",\\\"VolumeProfile\\\":{\\\"NASProfile\\\":{}}" }) {
            // Reuses the deleted name, which also checks that the earlier delete freed it; neither
            // variant sends SnapshotPolicy or PerformanceProfile.
            String bare = ok("CreateVolume", ",\"VolumeName\":\"" + volume + "\",\"Size\":\"2\",\"VolumeType\":\"Plain\","
                    + "\"AdditionalParameters\":\"{\\\"VServerName\\\":\\\"vs1\\\"" + profile + "}\"");
            assertTrue(bare, bare.contains("\"volumeName\":\"" + volume + "\""));
            delete(volume);
        }
    }

    @Test
    public void lunIsCreatedInItsOwnVolumeAndMapped() throws Exception {
        String volume = "lv" + UUID.randomUUID().toString().substring(0, 8);
        // Empty Disktype; the LUN gets a volume of its own, so the expected path is
        // /vol/<volume>/lun1.
        String lun = create(volume, "LUN", "{\\\"LUNName\\\":\\\"lun1\\\",\\\"OSType\\\":\\\"linux\\\",\\\"InitiatorGroupName\\\":\\\"ig" + volume + "\\\"}", "");
        assertTrue(lun, lun.contains("\"path\":\"/vol/" + volume + "/lun1\""));
        assertTrue(lun, lun.contains("\"thin\":\"true\"") && lun.contains("\"lunId\":\"1\",\"lunvserver\":\"vs1\",\"igroup\":\"ig" + volume + "\""));
        // The mapping is expected in the form iscsi:<text>:<digits>:iqn..., where the digits are
        // the LUN id.
        assertTrue(lun, lun.matches(".*\"mapped\":\"iscsi:[^\"]*:\\d+:iqn[^\"]*\".*"));
        // a second LUN into that group gets a free id of its own
        String second = create(volume + "b", "LUN", "{\\\"LUNName\\\":\\\"lun1\\\",\\\"OSType\\\":\\\"linux\\\",\\\"InitiatorGroupName\\\":\\\"ig" + volume + "\\\"}", "");
        // The first LUN in this group got id 1, so the second is expected to get 0, which shows
        // the id is a free one and not the highest plus one.
        assertTrue(second, second.contains("\"lunId\":\"0\"") && second.contains(":0:iqn"));
        // The second volume is removed first, then the first.
        delete(volume + "b");
        delete(volume);
    }
}
