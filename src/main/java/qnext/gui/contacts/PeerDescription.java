/*
 * Holds a peer's profile: three avatar icons, an animated avatar, name, email, phone and an
 * ignoreAvatar flag. It converts this profile to and from a serialized array of eight byte arrays
 * via Toolbox. getPackage writes slots 0 to 2 as serialized icons, 3 as the animation's raw data,
 * 4 to 6 as UTF-8 strings and 7 as one flag byte, and the byte[] constructor reads the same layout
 * back.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.Toolbox;

import javax.swing.ImageIcon;

public class PeerDescription
{
	public static final int AVATAR_SMALL=0;
	public static final int AVATAR_MEDIUM=1;
	public static final int AVATAR_LARGE=2;
	public static final int AVATAR_ANIMATED=3;
	
	public ImageIcon avatar_small = null, avatar = null, avatar_large = null;
	public GIFIcon avatar_animation = null;
	public String name = "", email = "", phone = "";
	public boolean ignoreAvatar = false;
	
	//---------------------------------------------------------------------------
	public PeerDescription() {}
	
	//---------------------------------------------------------------------------
	public PeerDescription(byte x[], boolean header_only) throws Exception
	{
		// With header_only set, the four avatar slots are skipped and those fields stay null, but
		// the text and flag are still read.
		byte y[][] = (byte[][])Toolbox.bytesToObject(x);
		
		if (!header_only)
		{
			avatar_small = bytesToIcon(y[0]);
			avatar = bytesToIcon(y[1]);
			avatar_large = bytesToIcon(y[2]);
			avatar_animation = y[3] != null ? new GIFIcon(y[3], 120, 96) : null;
		}
		
		// A null text slot becomes an empty string rather than null.
		name = y[4] != null ? new String(y[4], "utf-8") : "";
		email = y[5] != null ? new String(y[5], "utf-8") : "";
		phone = y[6] != null ? new String(y[6], "utf-8") : "";
		// Slot 7 must be present. getPackage always writes it.
		ignoreAvatar = y[7][0] == 1;
	}
	
	//---------------------------------------------------------------------------
	public PeerDescription copy()
	{
		// Shallow copy: the new object shares the same icon and animation objects with this one.
		PeerDescription x = new PeerDescription();
		x.avatar_small = this.avatar_small;
		x.avatar = this.avatar;
		x.avatar_large = this.avatar_large;
		x.avatar_animation = this.avatar_animation;
		x.name = this.name;
		x.email = this.email;
		x.phone = this.phone;
		x.ignoreAvatar = this.ignoreAvatar;
		return(x);
	}
	
	//---------------------------------------------------------------------------
	private byte[] iconToBytes(ImageIcon icon)
	{
		// Returns null for a null icon or when serialization fails, which leaves that slot empty.
		byte x[] = null;
		if (icon != null)
		{
			try {x = Toolbox.objectToBytes(icon);}
			catch(Throwable t) {t.printStackTrace();}
		}
		return(x);
	}
	
	//---------------------------------------------------------------------------
	private ImageIcon bytesToIcon(byte x[])
	{
		ImageIcon icon = null;
		if (x != null) {icon = (ImageIcon)Toolbox.bytesToObject(x);}
		return(icon);
	}
	
	//---------------------------------------------------------------------------
	public byte[] getPackage()
	{
		byte primary[][] = new byte[8][];
		primary[0] = iconToBytes(avatar_small);
		primary[1] = iconToBytes(avatar);
		primary[2] = iconToBytes(avatar_large);
		primary[3] = avatar_animation != null ? avatar_animation.getData() : null;
		try
		{
			// Null strings stay null slots, which the constructor reads back as empty strings.
			primary[4] = name != null ? name.getBytes("utf-8") : null;
			primary[5] = email != null ? email.getBytes("utf-8") : null;
			primary[6] = phone != null ? phone.getBytes("utf-8") : null;
		}
		catch(Throwable t) {t.printStackTrace();}
		primary[7] = new byte[1];
		primary[7][0] = ignoreAvatar ? (byte)1 : (byte)0;
		
		// Returns null if the outer array cannot be serialized.
		try {return Toolbox.objectToBytes(primary);}
		catch(Throwable t) {t.printStackTrace();}
		return null;
	}
}
