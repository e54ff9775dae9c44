/*
 * Base for tag-set messages that carry a single serializable payload, which the constructor
 * requires to be non-null.
 */
package qnext.xml.message;

import java.io.Serializable;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Base class for messages that carry a simple serializable object.
 */
abstract class SimpleObjectMessage extends AbstractTagSet
{
   /**
    * Set by the constructor and replaceable by subclasses through setPayload.
    */
   private Serializable payload;

   protected SimpleObjectMessage ( String[][] tags, int version, int dataTagIndex,Serializable payload )
   {
      super(tags, version, dataTagIndex);

      if (null == payload)
          throw new NullPointerException("Simple message");

      this.payload=payload;
   }

   public ProtocolElement createMessage()
   {
      return null;
   }

   public Serializable getPayload()
   {
      return payload;
   }

   protected final void setPayload(Serializable payload)
   {
      this.payload=payload;
   }

   @Override
   public String toString() {
       return super.toString() + "; SimpleObject: " + payload;
   }
}
