package com.zalrelix.filescan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of up to CAPACITY objects, each held serialized. A full bank is written out whole by
 * MetaBankManager (toBytes) and read back as one (fromBytes).
 */
public final class MetaBank {
   private static final int CAPACITY = 64;
   private int index;
   private ArrayList entries = new ArrayList();
   private ClassLoader classLoader = null;

   public MetaBank(int anIndex) {
      index = anIndex;
   }

   public int getIndex() {
      return index;
   }

   public boolean isFull() {
      return entries.size() >= CAPACITY;
   }

   /**
    * The object is serialized now, so later changes to it are not stored.
    */
   public MetaReference add(Serializable object) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream output = new ObjectOutputStream(bytes);
      output.writeObject(object);
      output.close();
      entries.add(bytes.toByteArray());

      return new MetaReference(index, entries.size() - 1);
   }

   /**
    * Returns a new copy of the stored object each time.
    */
   public Object get(MetaReference metaReference) throws IOException {
      ObjectInputStream input = new BankInputStream(new ByteArrayInputStream((byte[]) entries.get(metaReference.getEntryIndex())));
      try {
         return input.readObject();
      }
      catch (ClassNotFoundException e) {
         throw new IOException(e.toString());
      }
      finally {
         input.close();
      }
   }

   /**
    * The count of entries, then each entry as its length and bytes.
    */
   public byte[] toBytes() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      output.writeInt(entries.size());
      for (int i = 0; i < entries.size(); i++) {
         byte[] entry = (byte[]) entries.get(i);
         output.writeInt(entry.length);
         output.write(entry);
      }
      output.close();

      return bytes.toByteArray();
   }

   /**
    * @param aClassLoader resolves the classes of the stored objects; null for the default lookup
    */
   public static MetaBank fromBytes(byte[] bytes, ClassLoader aClassLoader, int anIndex) throws IOException {
      MetaBank bank = new MetaBank(anIndex);
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));

      bank.classLoader = aClassLoader;
      for (int count = input.readInt(); count > 0; count--) {
         byte[] entry = new byte[input.readInt()];
         input.readFully(entry);
         bank.entries.add(entry);
      }

      return bank;
   }

   private final class BankInputStream extends ObjectInputStream {
      private BankInputStream(InputStream in) throws IOException {
         super(in);
      }

      @Override
      protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
         if (classLoader == null)
            return super.resolveClass(desc);

         return Class.forName(desc.getName(), false, classLoader);
      }
   }
}
