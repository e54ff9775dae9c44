package qnext.services.api;

/**
 * The interface that all clients must implement in order to send and receive
 * files.
 */
public interface ExternalFileHandler {
  /**
   * Max number of concurrent sends
   */
  public int getConcurrentSendLimit();

  /**
   * The filehandler has been released
   */
  public void dispose();

  /**
   * Retrieves whether or not the file transfer can be paused.
   * 
   * @return TRUE if the transfer can be paused, FALSE if not
   */
  public boolean isPausable();

  /**
   * Used to retrieve if the transfer is secure or not. If the transfer is not
   * secure a warning notice should be presented to the user.
   * 
   * @return TRUE if the transfer is secure, FALSE if not
   */
  public boolean isSecure();

  /**
   * Retrieves the destination of the file transfer.
   */
  public String getTitle(int id);

  /**
   * Retrieves a string identifier based on the pend ID.
   */
  public String getUniqueIdentifier(int id);

  /**
   * Verifies with the recipient if the send should continue.
   */
  public boolean isValidSend(int id, String title, long size);

  /**
   * Notifies the client when a pending send has been cancelled by the remote
   * recipient.
   */
  public void queuedSendCancelled(int id, Object userData, long fileSize);

  /**
   * Sends a single file to the list of recipients.
   */
  public boolean sendFile(int id, Object userData);

  /**
   * Notifies the client when pending files have been sent.
   */
  public void sendComplete(Object userData);

  /**
   * Notifies the client when files have been received.
   */
  public void receiveComplete(Object userData);

  /**
   * Accepts the file invitation.
   */
  public void acceptReceiveFile(int id, Object userData, boolean append, boolean multiple);

  /**
   * Rejects the file invitation.
   */
  public void declineReceiveFile(int id, Object userData);

  /**
   * Cancels a single file transfer.
   */
  public void cancelReceiveFile(int id, Object userData);
} // end ExternalFileHandler
