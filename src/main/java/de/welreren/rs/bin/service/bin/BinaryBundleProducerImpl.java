/*
 * Forwards create, update and delete unchanged to the BinaryBundleService given to setTarget;
 * results and RSExceptions come straight from that service, so setTarget must be called before any
 * operation.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.bin.BinaryBundleProducer;
import de.welreren.rs.bin.api.bin.BinaryBundleService;
import de.welreren.rs.core.api.RSException;

public class BinaryBundleProducerImpl implements BinaryBundleProducer {

	private BinaryBundleService target;
	
	@Override
	public RSBinaryBundle create(RSBinaryBundle aBundle) throws RSException {
		return target.create(aBundle);
	}

	@Override
	public RSBinaryBundle update(RSBinaryBundle aBundle) throws RSException {
		return target.update(aBundle);
	}

	@Override
	public void delete(String aID) throws RSException {
		target.delete(aID);
	}

	public void setTarget(BinaryBundleService aTarget) {
		target = aTarget;
	}

}
