package com.seltario.merge.pptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.relationships.Relationship;
import org.junit.Test;

public class SlideRenamerTest {

	@Test
	public void renamesSlidesAndKeepsPackageLoadable() throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		MainPresentationPart pp = pkg.getMainPresentationPart();
		SlideLayoutPart layout = (SlideLayoutPart) pkg.getParts().getParts()
				.get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		PresentationMLPackage.createSlidePart(pp, layout, new PartName("/ppt/slides/slide1.xml"));
		ByteArrayOutputStream made = new ByteArrayOutputStream();
		pkg.save(made);
		// renaming works on a package loaded from a file, as the program's own main does
		pkg = PresentationMLPackage.load(new ByteArrayInputStream(made.toByteArray()));

		new SlideRenamer(pkg, 3).doIt();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		PresentationMLPackage reloaded = PresentationMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
		boolean found = false;
		for (Relationship r : reloaded.getMainPresentationPart().getRelationshipsPart().getRelationships().getRelationship()) {
			if (r.getType().endsWith("/slide")) {
				assertEquals("slides/p3_slide1.xml", r.getTarget());
				found = true;
			}
		}
		assertTrue(found);
		assertTrue(reloaded.getParts().getParts().containsKey(new PartName("/ppt/slides/p3_slide1.xml")));
	}
}
