package com.borland.datastore.query;

class IntBitSet {
   private static final int WORD_SHIFT = 6;
   private static final int WORD_MASK = 63;
   private int[] words;
   private int lowWord;

   int getLowWord() {
      return this.lowWord;
   }

   private static int bitFor(int bit) {
      return 1 << (bit & 31);
   }

   // bits below 32 live in lowWord, the rest in words
   private final int wordIndex(int bit) {
      return (bit >> 5) - 1;
   }

   final boolean isSet(int bit) {
      int word = this.wordIndex(bit);
      int mask = bitFor(bit);
      if (word < 0) {
         return (this.lowWord & mask) != 0;
      } else {
         return (this.words[word] & mask) != 0;
      }
   }

   final void set(int bit) {
      int word = this.wordIndex(bit);
      int mask = bitFor(bit);
      if (word < 0) {
         this.lowWord |= mask;
      } else {
         this.words[word] |= mask;
      }

   }

   /**
    * wordCount is (size - 1) >> 5. For example, size 200 needs 6 words, while size 32 or less
    * needs none. A large enough array is reused, and only its first wordCount entries are cleared.
    */
   void clearAndResize(int size) {
      this.lowWord = 0;
      int wordCount = 1 + this.wordIndex(size - 1);
      if (wordCount > 0) {
         if (this.words != null && this.words.length >= wordCount) {
            for(int index = 0; index < wordCount; ++index) {
               this.words[index] = 0;
            }
         } else {
            this.words = new int[wordCount];
         }
      }

   }

   IntBitSet() {
   }
}
