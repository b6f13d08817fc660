package com.seltario.merge.pptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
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

	@Test
	public void renamesSlideReachedFromAnotherSlide() throws Exception {
		PresentationMLPackage pkg = PresentationBuilderTest.deck("Theme", true, "S1", "S2");
		// slide 1 links to slide 2, which has notes
		SlidePart s1 = PresentationBuilderTest.slide(pkg, 0);
		SlidePart s2 = PresentationBuilderTest.slide(pkg, 1);
		s2.createNotesSlidePart(s1.getNotesSlidePart().getNotesMasterPart()).addNoteTextPara("Notes of S2", null);
		s1.addTargetPart(s2);
		pkg = PresentationMLPackage.load(new ByteArrayInputStream(PresentationBuilderTest.save(pkg)));

		new SlideRenamer(pkg, 4).doIt();

		assertEquals(Arrays.asList("S1", "S2"), PresentationBuilderTest.check(pkg, false));
		assertEquals("/ppt/slides/p4_slide2.xml", PresentationBuilderTest.slide(pkg, 1).getPartName().getName());
	}

	@Test
	public void mainTurnsPptxBasicIntoOut() throws Exception {
		File dir = Files.createTempDirectory("renamer").toFile();
		Files.write(new File(dir, "pptx-basic.pptx").toPath(), PresentationBuilderTest.save(PresentationBuilderTest.deck("Theme", false, "S1")));
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getPath());
		try {
			SlideRenamer.main(new String[0]);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		PresentationMLPackage out = PresentationMLPackage.load(new File(dir, "OUT.pptx"));
		assertEquals("/ppt/slides/p3_slide1.xml", PresentationBuilderTest.slide(out, 0).getPartName().getName());
	}
}
