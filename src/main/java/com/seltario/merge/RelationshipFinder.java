/*
 * Finds the first relationship in a relationships part whose target is a given part name. It skips
 * relationships whose target mode equals a string built once in the static initializer, where each
 * character is XOR-ed with a mask that cycles by position.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class RelationshipFinder {
	
	
	// Relationships whose target mode equals skippedTargetMode are ignored
	public static Relationship findRelationship(RelationshipsPart rp, PartName partName) {
		
		for ( Relationship r : rp.getJaxbElement().getRelationship() ) {
			
			// Relationships with no target mode are never skipped.
			if ( r.getTargetMode() != null
				&& r.getTargetMode().equals( skippedTargetMode )) {
				continue;
			}
			// The first match in list order wins, so later duplicates are never returned.
			if ( rp.isTarget(partName, r) == true) {
				
				return r;
			}
		}
		// Returns null when nothing targets the part, so callers must check for it.
		return null;
	}			

  private static final java.lang.String skippedTargetMode;

	static {
		  final char encoded[] = "".toCharArray();
		  int o = 0;
		  // the table is blank in this copy: the string stands empty
		  if (encoded.length > 0) do {
		    encoded[o] ^= maskFor(o);
		  } while (++o < encoded.length);
		  skippedTargetMode = new String(encoded).intern();
	}

	private static int maskFor(int position) {
		// Masks repeat every seven positions, so position 8 gets the same mask as position 1.
		switch (position % 7) {
			case 0:
				return 199;
			case 1:
				return 31;
			case 2:
				return 132;
			case 3:
				return 150;
			case 4:
				return 186;
			case 5:
				return 178;
			default:
				return 194;
		}
	}

}
