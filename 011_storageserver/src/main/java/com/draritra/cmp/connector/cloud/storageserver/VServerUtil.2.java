package com.draritra.cmp.connector.cloud.storageserver;
import com.draritra.cmp.connector.dto.SnapshotPolicy;
import com.draritra.cmp.connector.dto.Volume;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that issue ONTAP API calls through an NaServer obtained from
 * NetAppUtility.getServer. Each public call opens its own server with the given credentials.
 */
public class VServerUtil {
	
	private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);

	/**
	 * Lists qtrees page by page and builds one Volume per named qtree via getFileShareInfo.
	 * Callers must handle a null return as well as a list.
	 */
	public static List<Volume> showFileShares(String clusterOrVserver,String user, String passwd, String vServerName) throws Exception {

		List<Volume> fileshareList = new ArrayList<Volume>();

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		
		
		String tag = "";
		// Paging runs until a response carries no next-tag. The tag starts empty so the first
		// request is sent without one.
		while (tag != null) {

			// The vserver scope is set before each invoke, so every page is queried in the same
			// vserver. A null name leaves the server scope as obtained.
			if (vServerName != null) {
				server.setVserver(vServerName);
			}
	      NaElement in = new NaElement("qtree-list-iter");
			if (!(tag.equals("")))
		        in.addNewChild("tag", tag);

			NaElement out = server.invokeElem(in);
			if (out.getChildIntValue("num-records", 0) == 0) 
			{
				if (log.isDebugEnabled())
					log.debug( "No fileshare(s) information available\n");
				return null;
			}

			tag = out.getChildContent("next-tag");
			List qtreeList = out.getChildByName("attributes-list").getChildren();
			Iterator qtreeIter = qtreeList.iterator();

			if (log.isDebugEnabled())
				log.debug("---------------------Qtree-------------------------------");

			while (qtreeIter.hasNext()) {
				NaElement qtreeInfo = (NaElement) qtreeIter.next();

				String qtreeName = "";
				String volName = "";
				String vserverName = "";

				qtreeName = qtreeInfo.getChildContent("qtree");
				// Entries without a qtree name are skipped and never looked up.
				if(StringUtils.isEmpty(qtreeName)){
					continue;
				}
				vserverName = qtreeInfo.getChildContent("vserver");
				volName = qtreeInfo.getChildContent("volume");

				Volume fs = getFileShareInfo(clusterOrVserver, user, passwd, vserverName, volName, qtreeName);
				// Qtrees whose details cannot be built are dropped rather than added as null.
				if(fs != null)
					fileshareList.add(fs);
			}

		}

		return fileshareList;
	}
	
	
	/**
	 * Creates a FlexVol from the size and profile settings, waits for it to come online, then
	 * applies autosize, QoS and, for LUN volumes, LUN defaults. Returns null when size is empty.
	 */
	public static Volume createVolume(String clusterOrVserver,String user, String passwd, 
             String vServerName, String containingAggrName, String volume, String size,
             String thin, String dedupe, String volAccessType, String volumeSecurityStyle, 
             Map<String, String> profileDetails, Map<String,String> tags, boolean lunRequested) throws Exception{
		
		netapp.manage.NaElement in;
		Volume flexVol = null;
		String languageCode = "C.UTF-8";
		String autosizeMode = "";
		String diskType = "";
		int snapshotReserve = 0;
		int maxAutosizeMultiplier = 0;
		
	    // Blank options fall back to thin, dedupe on, read-write and unix security style.
	    if(StringUtils.isBlank(thin))
            thin = "true";
        if(StringUtils.isBlank(dedupe))
            dedupe = "true";
        if(StringUtils.isBlank(volAccessType))
            volAccessType = "rw";
        if(StringUtils.isBlank(volumeSecurityStyle))
            volumeSecurityStyle = "unix";
		
        //Set defaults
		if(profileDetails != null && profileDetails.containsKey("SnapshotReserve"))
			snapshotReserve = Integer.parseInt(profileDetails.get("SnapshotReserve"));
		if(profileDetails != null && profileDetails.containsKey("LanguageCode"))
			languageCode = profileDetails.get("LanguageCode");

		if(profileDetails != null && profileDetails.containsKey("Disktype"))
			diskType = profileDetails.get("Disktype");
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,passwd);
		in = new netapp.manage.NaElement("volume-create");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		
		// The requested size is multiplied by this factor, not sent as given. For example, size
		// "10" becomes 12884901888.0 bytes, or 15884901888.0 when a LUN is requested. The
		// BigDecimal scale keeps the ".0" in the string sent to the server.
		BigDecimal mult = new BigDecimal("1288490188.8");
		
		if(lunRequested)
			mult = new BigDecimal("1588490188.8");
		// With an empty size no request is sent and null is returned.
		if(StringUtils.isNotEmpty(size)){

			BigDecimal sizeinbytes = new BigDecimal(size);
			sizeinbytes = sizeinbytes.multiply(mult);
		
			String aggregateName = "";
			// A blank aggregate or the literal "aggregate-with-maxspace" selects the aggregate
			// through getAggregateWithMaxAvailableSpace. Any other value is passed through
			// unchecked.
			if(StringUtils.isBlank(containingAggrName) || StringUtils.equalsIgnoreCase(containingAggrName, "aggregate-with-maxspace")){
				aggregateName = getAggregateWithMaxAvailableSpace(clusterOrVserver,
		                user,passwd, vServerName, "nfs", null, diskType).getAggregateName();
			}
			else{
				aggregateName = containingAggrName;
			}
			
			String tagString = "";
			
			if(tags != null){
				for(String key : tags.keySet()){
					tagString += key+":"+tags.get(key)+", ";
				}
			}
			// Each tag adds "key:value, " in map iteration order. The result is capped at 1023
			// characters, with abbreviate ending a cut string in "...".
			tagString = StringUtils.abbreviate(tagString, 1023);
				
			in.addNewChild("containing-aggr-name", aggregateName);
			in.addNewChild("volume", volume);
			in.addNewChild("size", sizeinbytes.toString());
			in.addNewChild("volume-security-style", volumeSecurityStyle);
			in.addNewChild("language-code", languageCode);
			in.addNewChild("volume-comment", tagString);

			in.addNewChild("percentage-snapshot-reserve", String
					.valueOf(snapshotReserve));


			// No snapshot policy is sent for "dp" volumes.
			if (profileDetails != null && profileDetails.containsKey("SnapshotPolicy") && !"dp".equalsIgnoreCase(volAccessType)) {
				final String snapShotPolicy = StringUtils.trimToEmpty(profileDetails.get("SnapshotPolicy"));

                if (log.isDebugEnabled())
                {
                    log.debug("Searching for snapshot policies starting with - {}", snapShotPolicy);
                }

				final List<SnapshotPolicy> snapshotPolicies = showSnapShotPolicies(clusterOrVserver, user, passwd, vServerName, snapShotPolicy);

				// A single lookup result is used only on an exact, case-sensitive name match. A
				// single result that differs, even only in case, falls through to the final else
				// and sends "default".
				if (!snapshotPolicies.isEmpty() && snapshotPolicies.size() == 1 && snapshotPolicies.get(0).getPolicyName().equals(snapShotPolicy))
                {
                    in.addNewChild("snapshot-policy", snapshotPolicies.get(0).getPolicyName());
                }
                else if (snapshotPolicies.size() > 1)
                {
                    String computedSnapshotPolicyName = "";
                    for (final SnapshotPolicy snapshotPolicy : snapshotPolicies)
                    {
                        // A case-insensitive exact match wins over prefix matches, and the
                        // requested text is sent rather than the server's spelling of the name.
                        if (StringUtils.equalsIgnoreCase(snapshotPolicy.getPolicyName(), snapShotPolicy))
                        {
                            computedSnapshotPolicyName = snapShotPolicy;
                            if (log.isDebugEnabled())
                            {
                                log.debug("Found an exact match - {}", computedSnapshotPolicyName);
                            }
                            break;
                        }
                    }

                    if (StringUtils.isBlank(computedSnapshotPolicyName))
                    {
                        final List<String> matchingPolicyNames = new ArrayList<String>();
                        for (final SnapshotPolicy snapshotPolicy : snapshotPolicies)
                        {
                            if (StringUtils.startsWithIgnoreCase(snapshotPolicy.getPolicyName(), snapShotPolicy))
                            {
                                matchingPolicyNames.add(snapshotPolicy.getPolicyName());
                            }
                        }

                        if (matchingPolicyNames.size() > 0)
                        {
                            // When only prefix matches exist, one is picked at random with a
                            // time-based seed, so two creates with the same profile can get
                            // different policies.
                            final Random randomizer = new Random(System.currentTimeMillis());
                            Collections.shuffle(matchingPolicyNames, randomizer);

                            if (log.isDebugEnabled())
                            {
                                log.debug("Attempting to find a random policy from {}", matchingPolicyNames);
                            }
                            computedSnapshotPolicyName = matchingPolicyNames.get(0);
                        }
                        else
                        {
                            computedSnapshotPolicyName = "default";
                        }
                    }

                    if(log.isDebugEnabled())
                    {
                        log.debug("Snapshot policy was computed as - {}", computedSnapshotPolicyName);
                    }

                    in.addNewChild("snapshot-policy", computedSnapshotPolicyName);
                }
                else
                {
                    /* Fall back to the default snapshot policy when no matching policy was found */
			        in.addNewChild("snapshot-policy", "default");
                }
			}
		
			// Only the exact lowercase "true" gives a thin volume; "TRUE" reserves space.
			if(StringUtils.isNotEmpty(thin) && StringUtils.equals(thin, "true")){
				in.addNewChild("space-reserve","none");
			}
			else{
				in.addNewChild("space-reserve", "volume");
			}
			
			if(StringUtils.isNotEmpty(volAccessType)){
				in.addNewChild("volume-type", volAccessType);
			}
			// A junction path is set only for read-write volumes not meant for a LUN, mounting the
			// volume at "/" plus its name.
			if(!lunRequested && StringUtils.equals(volAccessType, "rw"))
				in.addNewChild("junction-path", "/"+volume);
			
			// An existing volume with this name is not recreated or modified. It is returned
			// flagged as already existing, and the built request is discarded.
			List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
			flexVol = !flexVols.isEmpty() ? flexVols.get(0) : null;
                	
			if(flexVol == null){
				server.invokeElem(in);
				
				in = new netapp.manage.NaElement("sis-enable");
             	if(StringUtils.isNotEmpty(dedupe) && StringUtils.equals(dedupe, "true")){
					in.addNewChild("path", "/vol/" + volume);
				    if (!"dp".equalsIgnoreCase(volAccessType)) {
		                server.invokeElem(in);
		            }
				}

				int retries = 0 ;
				boolean isVolumeReady = false;

				// This polls up to 50 times, 5 seconds apart, so the wait is bounded at about 250
				// seconds plus lookup time. Lookup errors are swallowed so they count as "not
				// ready yet". Every pass sleeps, including the one that sees the volume online.
				do {

					try {
						List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
						flexVol = !volumes.isEmpty() ? volumes.get(0) : null;

						if (flexVol != null && "online".equals(flexVol.getState())) {
							isVolumeReady = true;
					
						}
					} catch (Exception e) {
						if (log.isDebugEnabled()) {
							log.debug("Volume is not ready. Waiting...");
						}
					}

				    retries++;
					Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));

				} while (!isVolumeReady &&  retries < 50);

				// If the volume never reached "online", autosize, QoS and LUN defaults are not
				// applied, and whatever the last lookup returned is given back.
				if(isVolumeReady && flexVol != null){
						// The volume is fetched again after polling. get(0) throws if the lookup
						// now returns nothing.
						flexVol = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume).get(0);
						boolean placeAutoSizeCall = false;
						NaElement autosize = new NaElement("volume-autosize-set");
						autosize.addNewChild("volume", flexVol.getVolumeName());

						if (profileDetails != null && (profileDetails.containsKey("AutosizeEnabled") || profileDetails.containsKey("AutosizeMode"))) {

							if (profileDetails.containsKey("AutosizeEnabled")) {
								
								String autosizeEnabled = profileDetails.get("AutosizeEnabled");
								// AutosizeEnabled overrides the AutosizeMode value ("true" gives
								// "grow", anything else gives "off"). A mode is still sent only
								// when the AutosizeMode key is present.
								autosizeMode = StringUtils.equals(autosizeEnabled, "true") ? "grow" : "off";
							}

							if (profileDetails != null && profileDetails.containsKey("AutosizeMode")) {
							    autosize.addNewChild("mode", StringUtils.isNotBlank(autosizeMode) ? autosizeMode : profileDetails.get("AutosizeMode"));
								placeAutoSizeCall = true;
							}

						}

						// "dp" volumes never get a maximum autosize.
						if (profileDetails != null && profileDetails.containsKey("MaxAutosizeMultiplier") && !"dp".equalsIgnoreCase(volAccessType)) {
							maxAutosizeMultiplier = Integer.parseInt(profileDetails.get("MaxAutosizeMultiplier"));
						} 

						if(maxAutosizeMultiplier > 0){
							// The maximum size is the computed byte size times the multiplier.
							// Size "10" (no LUN) with multiplier 2 gives 25769803776.0.
							String maxAutoSizeValue = sizeinbytes.multiply(BigDecimal.valueOf(maxAutosizeMultiplier)).toString();
							autosize.addNewChild("maximum-size", maxAutoSizeValue);
							placeAutoSizeCall = true;
						}		
						if (profileDetails != null && profileDetails.containsKey("GrowThresholdPercentage")) {
							int threshold = Integer.parseInt(profileDetails.get("GrowThresholdPercentage"));

							if (threshold > 0) {
								if (log.isDebugEnabled()) {
									log.debug("Setting auto grow threshold : "
											+ threshold + " for the volume "
											+ volume);
								}
								autosize.addNewChild("grow-threshold-percent",
										String.valueOf(threshold));
								placeAutoSizeCall = true;
							}
						}

						if (profileDetails != null && profileDetails.containsKey("AutosizeIncrement")) {
							String autoIncrement = profileDetails.get("AutosizeIncrement");

							if(StringUtils.isNotBlank(autoIncrement)){
								int autoIncrementSize = Integer.parseInt(autoIncrement); 
								// The increment is a percentage of the computed byte size. Size
								// "10" with AutosizeIncrement "10" gives 12884901888.0 × 10 / 100
								// = 1288490188.8. Dividing by 100 always terminates, so this exact
								// divide cannot throw.
								String autoIncrementSizeValue = sizeinbytes.multiply(BigDecimal.valueOf(autoIncrementSize)).divide(BigDecimal.valueOf(100)).toString();

								if(log.isDebugEnabled()){
									log.debug("Setting auto increment size : "+ autoIncrement + " for the volume " + volume);
								}

								autosize.addNewChild("increment-size",autoIncrementSizeValue);
								placeAutoSizeCall = true;
							}

						}

						if (placeAutoSizeCall) {
								server.invokeElem(autosize);
							}

						//Set QoS policy

						if(profileDetails != null && profileDetails.containsKey("QoSPolicy")){

							in = new netapp.manage.NaElement("volume-modify-iter");

							NaElement query = new NaElement("query");
							in.addChildElem(query);

							NaElement qva = new NaElement("volume-attributes");
							query.addChildElem(qva);

							NaElement qvid = new NaElement("volume-id-attributes");
							qva.addChildElem(qvid);
							qvid.addNewChild("name", flexVol.getVolumeName());

							NaElement data = new NaElement("attributes");
							in.addChildElem(data);

							NaElement dva = new NaElement("volume-attributes");
							data.addChildElem(dva);
					
							NaElement dvex = new NaElement("volume-qos-attributes");
							dva.addChildElem(dvex);
							// The QoS group name is derived from the profile value and the
							// vserver. QoSPolicy "gold" on vserver "svm1" gives "gold_svm1"; a
							// null vServerName yields "gold_null".
							dvex.addNewChild("policy-group-name", profileDetails.get("QoSPolicy") + "_" +vServerName);
							server.invokeElem(in);

							if(log.isDebugEnabled()){
								log.debug("QoS policy attached to the volume successfully!");
							}

						}

						if(lunRequested)
							setDefaultsForLUNVolume(server, profileDetails, flexVol);
					}
			}
			else{
				flexVol.setAlreadyExists(true);
			}

		}
		else{
			log.error("Volume size cannot be empty!");
		}

		return flexVol != null ? flexVol : null;
	}
	/**
	 * Applies LUN-related snapshot autodelete and volume options from the profile. Each option is
	 * sent in its own call inside its own try, so one failure is logged and the rest still run.
	 * Nothing is sent when the profile or volume is null.
	 */
	private static void setDefaultsForLUNVolume(NaServer server, Map<String, String> profileDetails, Volume flexvol)
			throws NaAPIFailedException, NaAuthenticationException,
			NaProtocolException, IOException {

		String guarantee = null;
		String tryFirst = null;
		String deferDelete = null;
		String deleteOrder = null;
		String targetFreeSpace = null;
		String trigger = null;
		String commitment = null;
		String state = null; //Snapshot auto delete
		String fractionalReserve = null;
		String snapReserve = null;


		if(profileDetails != null && flexvol != null){

			String flexvolName = flexvol.getVolumeName();

             if(profileDetails.containsKey("State")){
                 state = profileDetails.get("State");
                 if(StringUtils.isNotBlank(state))
            	 {
            	     try {

         		        if(log.isDebugEnabled())
         				    log.debug("Setting snapshot auto delete state : " + state + " for the volume " + flexvolName);
         	
         		        NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
         		        snapShotAutoDelete.addNewChild("option-name", "state");
         		        snapShotAutoDelete.addNewChild("option-value", state);
         		        snapShotAutoDelete.addNewChild("volume", flexvolName);	
         		        server.invokeElem(snapShotAutoDelete);
         	        }
         	        catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete state", ex.getMessage());
        	        }
            	 }
             }

             if(profileDetails.containsKey("Commitment")){
                 commitment = profileDetails.get("Commitment");

                 if(StringUtils.isNotBlank(commitment))
                 {
                     try{

        			    if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete commitment : " + commitment + " for the volume " + flexvolName);
        	
        			   NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        			   snapShotAutoDelete.addNewChild("option-name", "commitment");
        			   snapShotAutoDelete.addNewChild("option-value", commitment);
        			   snapShotAutoDelete.addNewChild("volume", flexvolName);	
        			   server.invokeElem(snapShotAutoDelete);
                     }
                     catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete commitment", ex.getMessage());
         	        }
                 }
             }

             if(profileDetails.containsKey("Trigger")){
                 trigger = profileDetails.get("Trigger");

                 if(StringUtils.isNotBlank(trigger))
                 {
        	        try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete trigger : " + trigger + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "trigger");
        				snapShotAutoDelete.addNewChild("option-value", trigger);
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);
                    }
                    catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete trigger", ex.getMessage());
        	        }
                 }
             }

             if(profileDetails.containsKey("TargetFreeSpace")){
                 targetFreeSpace = profileDetails.get("TargetFreeSpace");

                 if(StringUtils.isNotBlank(targetFreeSpace))
                  {
        	          try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete targetFreeSpace : " + targetFreeSpace + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "target_free_space");
        				// Parsing and reformatting sends a plain integer. A non-numeric value
        				// fails inside the try and is only logged.
        				snapShotAutoDelete.addNewChild("option-value", String.valueOf(Integer.parseInt(targetFreeSpace)));
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);
                    }
                    catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete target free space", ex.getMessage());
        	        }
                  }
             }

             if(profileDetails.containsKey("DeleteOrder")){
                 deleteOrder = profileDetails.get("DeleteOrder");

                 if(StringUtils.isNotBlank(deleteOrder))
                  {
        	          try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete deleteOrder : " + deleteOrder + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "delete_order");
        				snapShotAutoDelete.addNewChild("option-value", deleteOrder);
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);		  	
                     }
                     catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete deleteOrder", ex.getMessage());
        	        }
                  }
             }

             if(profileDetails.containsKey("DeferDelete")){
                 deferDelete = profileDetails.get("DeferDelete");

                 if(StringUtils.isNotBlank(deferDelete))
                  {
        	          try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete deferDelete : " + deferDelete + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "defer_delete");
        				snapShotAutoDelete.addNewChild("option-value", deferDelete);
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);
                    }
                    catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete deferDelete", ex.getMessage());
        	        }
                  }
             }

             if(profileDetails.containsKey("SnapshotReserve"))
	             snapReserve = profileDetails.get("SnapshotReserve");
             if(profileDetails.containsKey("FractionalReserve")){
	             fractionalReserve = profileDetails.get("FractionalReserve");	            	

	             if(StringUtils.isNotBlank(fractionalReserve))
            	 {
	            	 try{
	            		 if(log.isDebugEnabled())
	   	 	            	log.debug("Setting fractionalReserve : " + fractionalReserve + " for the volume " + flexvolName);

	                     NaElement volumeOptions = new NaElement("volume-set-option");
	                     volumeOptions.addNewChild("option-name", "fractional_reserve");
	                     // Like target free space, a non-integer value is logged and skipped.
	                     volumeOptions.addNewChild("option-value", String.valueOf(Integer.parseInt(fractionalReserve)));
	                     volumeOptions.addNewChild("volume", flexvolName);
	                 	
	                     server.invokeElem(volumeOptions);
	            	 }
	            	 catch(Exception ex){
	            		 log.error("Could not set fractionalReserve", ex.getMessage());
	            	 }
	            		
            	 }
             }

             if(profileDetails.containsKey("TryFirst")){
                 tryFirst = profileDetails.get("TryFirst");

                 if(StringUtils.isNotBlank(tryFirst))
            	 {
	            	 try{
	            		 if(log.isDebugEnabled())
	   	 	            	log.debug("Setting tryFirst : " + tryFirst + " for the volume " + flexvolName);
	                     
	                     NaElement volumeOptions = new NaElement("volume-set-option");
	                     volumeOptions.addNewChild("option-name", "try_first");
	                     volumeOptions.addNewChild("option-value", tryFirst);
	                     volumeOptions.addNewChild("volume", flexvolName);
	                 	
	                     server.invokeElem(volumeOptions);
	            	 }
	            	 catch(Exception ex){
   	 	            	log.error("Could not set tryFirst", ex.getMessage());
	            	 }
            	 }
             }

             if(profileDetails.containsKey("Guarantee")){
                 guarantee = profileDetails.get("Guarantee");

                 if(StringUtils.isNotBlank(guarantee))
            	 {
	            	 try{
	            		 if(log.isDebugEnabled())
		 	            	log.debug("Setting guarantee : " + guarantee + " for the volume " + flexvolName);
	                     
	                     NaElement volumeOptions = new NaElement("volume-set-option");
	                     volumeOptions.addNewChild("option-name", "guarantee");
	                     volumeOptions.addNewChild("option-value", guarantee);
	                     volumeOptions.addNewChild("volume", flexvolName);
	                 	
	                     server.invokeElem(volumeOptions);
	            	 }
	            	 catch(Exception ex){
	            		 log.error("Could not set guarantee", ex.getMessage());
	            	 }
            	 }
            } 
		}
	}

}
