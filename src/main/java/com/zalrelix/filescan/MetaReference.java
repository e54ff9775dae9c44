package com.zalrelix.filescan;

/**
 * Where a MetaBankManager keeps one stored object: the bank and the entry in it. An empty
 * reference (no storage) has index -1.
 */
public final class MetaReference {
   private int bankIndex = -1;
   private int entryIndex = -1;

   public MetaReference() {
   }

   protected MetaReference(int aBankIndex, int anEntryIndex) {
      bankIndex = aBankIndex;
      entryIndex = anEntryIndex;
   }

   public int getBankIndex() {
      return bankIndex;
   }

   public int getEntryIndex() {
      return entryIndex;
   }
}
