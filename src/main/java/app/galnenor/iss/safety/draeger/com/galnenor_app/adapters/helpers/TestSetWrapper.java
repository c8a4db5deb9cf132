package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;

import java.io.Serializable;

/**
 * Wrapper to wrap a device combined with the device in a set and the required Prüfanlass
 */
public class TestSetWrapper
		implements Serializable
{
	/**
	 * Device of the wrapper
	 */
	private Device device;
	/**
	 * MatSet of the wrapper
	 */
	private MatSet matSet;
	/**
	 * ParentDeviceId of the wrapper
	 */
	private int parentDeviceId;
	/**
	 * Prüfanlass name of the wrapper
	 */
	private String prufanlassName;
	/**
	 * Prüfanlass id of the wrapper
	 */
	private int prufanlassId;
	/**
	 * Prüfanlass note of the wrapper
	 */
	private String prufanlassNote;

	/**
	 * With a null prufanlass the three Prüfanlass fields keep their defaults: name and note stay
	 * null and the id stays 0. An id of 0 therefore also stands for "no Prüfanlass".
	 */
	public TestSetWrapper(Device device, MatSet matSet, int parentDeviceId, Prufanlass prufanlass)
	{
		this.device = device;
		this.matSet = matSet;
		this.parentDeviceId = parentDeviceId;

		// The fields keep the values the getters returned here. Later changes to the Prufanlass
		// object do not reach this wrapper.
		if(prufanlass != null)
		{
			this.prufanlassName = prufanlass.getBezeich();
			this.prufanlassId = prufanlass.getLfdNr();
			this.prufanlassNote = prufanlass.getNote();
		}
	}

	public Device getDevice()
	{
		return device;
	}

	public void setDevice(Device device)
	{
		this.device = device;
	}

	public MatSet getMatSet()
	{
		return matSet;
	}

	public void setMatSet(MatSet matSet)
	{
		this.matSet = matSet;
	}

	public int getParentDeviceId()
	{
		return parentDeviceId;
	}

	public void setParentDeviceId(int parentDeviceId)
	{
		this.parentDeviceId = parentDeviceId;
	}

	public String getPrufanlassName()
	{
		return prufanlassName;
	}

	public void setPrufanlassName(String prufanlassName)
	{
		this.prufanlassName = prufanlassName;
	}

	public int getPrufanlassId()
	{
		return prufanlassId;
	}

	public void setPrufanlassId(int prufanlassId)
	{
		this.prufanlassId = prufanlassId;
	}

	public String getPrufanlassNote()
	{
		return prufanlassNote;
	}

	public void setPrufanlassNote(String prufanlassNote)
	{
		this.prufanlassNote = prufanlassNote;
	}
}
