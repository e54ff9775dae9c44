package qnext.services.api;

/**
 * Describes a file invitation.
 */
public interface ExternalFileInvitation {
  /**
   * Retrieves the name of the invitation.
   */
  public String getName();

  /**
   * Retrieves the size of the invitation.
   */
  public long getSize();

  /**
   * Retrieves the display name of the invitation.
   */
  public String getDisplayName();

  /**
   * Whether the invitation sends multiple files.
   */
  public boolean isMultipleSend();
} // end ExternalFileInvitation
