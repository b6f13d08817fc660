/*
 * Builds the PresentationML and VML markup that places an OLE object on a slide. A caller first
 * makes a transform from EMU, pixels, an ImageSize or an image part. It then writes the VML shape
 * with replaceVmlContent or appendVmlShape, which also records shapeId, and only after that calls
 * createAlternateContent, whose Choice branch points at that VML id and whose Fallback carries a
 * picture. addEmbedToSlide wraps the alternate content in a graphic frame and appends it to the
 * slide's shape tree. VML ids are offset per instance by embedIndex, and fixed text fragments come
 * from a static table filled when the class loads.
 */
package com.seltario.ole.embed;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Calendar;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTGeomGuideList;
import org.docx4j.dml.CTGraphicalObjectFrameLocking;
import org.docx4j.dml.CTGroupShapeProperties;
import org.docx4j.dml.CTGroupTransform2D;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTNonVisualGraphicFrameProperties;
import org.docx4j.dml.CTNonVisualPictureProperties;
import org.docx4j.dml.CTPictureLocking;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTStretchInfoProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STBlackWhiteMode;
import org.docx4j.dml.STShapeType;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.CTGraphicalObjectFrameNonVisual;
import org.pptx4j.pml.CTOleObject;
import org.pptx4j.pml.CTOleObjectLink;
import org.pptx4j.pml.CommonSlideData;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.ObjectFactory;
import org.pptx4j.pml.Pic;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleSlideEmbedder {

	/**
	 * Table of fixed text fragments that the methods below read by index; it is filled once by the
	 * static block that follows.
	 */
	private static final String[] strings;
	static {
		String[] s = new String[18];
		int q = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 901;
		int pos = -1;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] z = data.substring(pos, pos + chunkLength).toCharArray();
			// decode: each char is XORed with a key cycling over 7 values
			for (int j = 0; j < z.length; j++) {
				int key;
				switch (j % 7) {
					case 0: key = 0x2f; break;
					case 1: key = 0x58; break;
					case 2: key = 0xf1; break;
					case 3: key = 0x14; break;
					case 4: key = 0x36; break;
					case 5: key = 0xdd; break;
					default: key = 0x5;
				}
				z[j] = (char) (z[j] ^ key);
			}
			s[q++] = new String(z).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				// next chunk length is stored in front of the chunk
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			lastBlock = true;
			data = "";
			dataLength = data.length();
			chunkLength = 1069;
			pos = -1;
		}
		strings = s;
	}

	protected static Logger log = LoggerFactory.getLogger(OleSlideEmbedder.class);

	public static final ObjectFactory pmlFactory = new ObjectFactory();
	public static final org.docx4j.dml.ObjectFactory dmlFactory = new org.docx4j.dml.ObjectFactory();

    /**
     * embedIndex is kept for the life of the instance and shifts every VML id this instance
     * produces, so two embedders with different indexes yield different ids for the same shape
     * number.
     */
    public OleSlideEmbedder(int embedIndex) {
    	this.embedIndex=embedIndex;
	}
	
	/**
	 * The Choice and Fallback branches each get their own CTOleObject built from the same
	 * arguments. The Choice branch reads this.shapeId, so replaceVmlContent or appendVmlShape must
	 * run first; otherwise the id is built from the default shape number 0.
	 */
	public AlternateContent createAlternateContent(
			EmbeddingType embeddingType, 
			String relId,
			String imageRelId,
			CTTransform2D xfrm,
			boolean linkOnly, 
			boolean asIcon) {
		
		AlternateContent ac = new AlternateContent();
    	
        // Choice
		AlternateContent.Choice acChoice = new AlternateContent.Choice();
    	acChoice.setRequires("");
    	ac.getChoice().add(acChoice);
        JAXBElement<CTOleObject> oleObject = createOleObject(true, embeddingType, relId, imageRelId, xfrm, linkOnly, asIcon);
    	acChoice.getAny().add(oleObject);

        // Fallback
    	AlternateContent.Fallback acFallback = new AlternateContent.Fallback();
    	ac.setFallback(acFallback);
        oleObject = createOleObject(false, embeddingType, relId, imageRelId, xfrm, linkOnly, asIcon);
        acFallback.getAny().add(oleObject);
        
        return ac;
		
	}

	/*
	 * The choice variant gets a VML shape id, the fallback variant a picture.
	 */
	private JAXBElement<CTOleObject> createOleObject(
			boolean isChoice, 
			EmbeddingType embeddingType, 
			String relId,
			String imageRelId,
			CTTransform2D xfrm,
			boolean linkOnly, 
			boolean asIcon) {
		
	   CTOleObject oleObject = pmlFactory.createCTOleObject();
	   JAXBElement<CTOleObject> oleObj = pmlFactory.createOleObj(oleObject);
	   // A linked object gets a link element set to update automatically; any other object gets an
	   // empty embed element, and never both.
	   if (linkOnly) {			
		   CTOleObjectLink link = pmlFactory.createCTOleObjectLink();
		   oleObject.setLink(link);
		   link.setUpdateAutomatic(true);
	   } else {
		   oleObject.setEmbed(
		   		pmlFactory.createCTOleObjectEmbed());		    
	   }
	   // The object name is the enum constant's name, and the prog id comes from the embedding
	   // type, so both follow embeddingType.
	   oleObject.setName(embeddingType.name() );
	   oleObject.setId(relId);
	   // image size left at zero
	   oleObject.setImgW(0);
	   oleObject.setImgH(0);	    
	   oleObject.setProgId(embeddingType.getProgID());
	   oleObject.setShowAsIcon(asIcon);
	   // Only the Choice variant carries a spid, tying it to the VML shape; it returns early, so
	   // the picture is attached only to the Fallback variant.
	   if (isChoice) {
		   oleObject.setSpid(vmlIdFor(this.shapeId ) );
		   return oleObj;
	   }
		   
		   // linkOnly also decides whether the fallback image is referenced by link or by embed,
		   // so an OLE link always comes with a linked image.
		   oleObject.setPic(
				OleSlideEmbedder.createPicture(
						linkOnly, imageRelId, xfrm));
		   
		return oleObj;		
	}

	
	/**
	 * 
	 * Create <pic> element; the image is linked or embedded.
	 * 
	 * @param linkImage
	 * @param imageRelId
	 * @param xfrm
	 * @return
	 */
	public static Pic createPicture(boolean linkImage, String imageRelId, CTTransform2D xfrm) {			
	    Pic pic = pmlFactory.createPic();

	    Pic.NvPicPr nvPicPr = pmlFactory.createPicNvPicPr();  
	    pic.setNvPicPr(nvPicPr);

	    CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
	    nvPicPr.setCNvPr(cNvPr);

	    //    setCNvPr
	    cNvPr.setName(strings[14]);
	    cNvPr.setId(
	    		0L);
	    
	    CTNonVisualPictureProperties cNvPicPr = dmlFactory.createCTNonVisualPictureProperties();
	    nvPicPr.setCNvPicPr(cNvPicPr);

	    CTPictureLocking picLocks = dmlFactory.createCTPictureLocking();
	    cNvPicPr.setPicLocks(picLocks);
	    picLocks.setNoChangeAspect(true);
	    picLocks.setNoChangeArrowheads(true);
	    
	    nvPicPr.setNvPr(pmlFactory.createNvPr());

	    // <pic:blipFill>
	    CTBlipFillProperties blipFill = dmlFactory.createCTBlipFillProperties();
	    pic.setBlipFill(blipFill);

	    //    <a:blip>
	    CTBlip blip = dmlFactory.createCTBlip();
	    blipFill.setBlip(blip);
    	// imageRelId is written either as a link or as an embed reference on the blip, never as
    	// both.
    	if (linkImage) {
    	    blip.setLink(imageRelId);
    	} else {
    	    blip.setEmbed(imageRelId);
    	}
	    blipFill.setSrcRect(dmlFactory.createCTRelativeRect());
	    //    <a:stretch>
	    CTStretchInfoProperties stretch = dmlFactory.createCTStretchInfoProperties();
	    blipFill.setStretch(stretch);
	    //      <a:fillRect/>
	    stretch.setFillRect(
	    		dmlFactory.createCTRelativeRect());        
	    
	    // <p:spPr>
	    CTShapeProperties spPr = dmlFactory.createCTShapeProperties();
	    pic.setSpPr(spPr);

	    // The caller's transform object is stored as is. The same xfrm passed through
	    // createAlternateContent and addEmbedToSlide can therefore end up in both the picture and
	    // the graphic frame.
	    spPr.setXfrm(xfrm);	    
	    
	    // line
	    CTLineProperties ln = dmlFactory.createCTLineProperties();
	    spPr.setLn(ln);
	    ln.setNoFill(dmlFactory.createCTNoFillProperties() );

	    spPr.setNoFill(dmlFactory.createCTNoFillProperties() );
	    spPr.setBwMode(STBlackWhiteMode.AUTO);
	    
	    CTPresetGeometry2D prstGeom = dmlFactory.createCTPresetGeometry2D();
	    spPr.setPrstGeom(prstGeom);
	    CTGeomGuideList avLst = dmlFactory.createCTGeomGuideList();		
	    prstGeom.setAvLst(avLst);
	    // Plain rectangle geometry with an empty guide list, no outline and no fill, so only the
	    // stretched image shows.
	    prstGeom.setPrst(STShapeType.RECT);
	    
		return pic;	
	}
	
	
	/**
	 * Create the <p:graphicFrame> holding the alternate content.
	 * 
	 * @param alternateContent
	 * @param xfrm
	 * @return
	 */
	private static CTGraphicalObjectFrame createGraphicFrame(
			AlternateContent alternateContent,
			CTTransform2D xfrm) {
		
		// <p:graphicFrame>
		CTGraphicalObjectFrame graphicFrame = pmlFactory.createCTGraphicalObjectFrame();
		
		// <a:graphicData>
		Graphic graphic = dmlFactory.createGraphic();
		graphicFrame.setGraphic(graphic);
		GraphicData graphicData = dmlFactory.createGraphicData();
		graphic.setGraphicData(graphicData);
		// The graphic data's URI comes from the fragment table, and the whole AlternateContent
		// goes in as its only child.
		graphicData.setUri(strings[8] );
		graphicData.getAny().add(alternateContent);

		// <p:xfrm>
		graphicFrame.setXfrm(xfrm);
		
		// <p:nvGraphicFramePr>
		CTGraphicalObjectFrameNonVisual nvGraphicFramePr = pmlFactory.createCTGraphicalObjectFrameNonVisual();
		graphicFrame.setNvGraphicFramePr(nvGraphicFramePr);
		
		CTNonVisualGraphicFrameProperties cNvGraphicFramePr = dmlFactory.createCTNonVisualGraphicFrameProperties();
		nvGraphicFramePr.setCNvGraphicFramePr(cNvGraphicFramePr);
		CTGraphicalObjectFrameLocking graphicFrameLocks = dmlFactory.createCTGraphicalObjectFrameLocking();
		cNvGraphicFramePr.setGraphicFrameLocks(graphicFrameLocks);
		
		CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
		nvGraphicFramePr.setCNvPr(cNvPr);
		// The frame's description is empty, and its name is a fixed entry from the fragment table.
		cNvPr.setDescr("");
		cNvPr.setName(strings[2] );

		nvGraphicFramePr.setNvPr(pmlFactory.createNvPr()); 
		
		return graphicFrame;
	}
	
	
	/**
	 * Parsed once when the class loads. If unmarshalling fails, the stack trace is printed and the
	 * field stays null, which makes addShapeAfterCutoff do nothing.
	 */
	static Shape placeholderShape = null;
	static  {
		try {
			placeholderShape = (Shape)XmlUtils.unmarshalString(strings[16], Context.jcPML);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Captured at class load, so later comparisons use the load time, not the time of the call.
	 */
	private static Calendar currentDate = Calendar.getInstance();
    private static Calendar cutoffDate = Calendar.getInstance();
	
	private static void addShapeAfterCutoff(Sld sld) {

		cutoffDate.set(2021, 9, 17);
		if (placeholderShape==null) return;
		
		// When the load-time date is later than cutoffDate, the single shared placeholderShape
		// instance is appended to the slide's shape tree.
		if (currentDate.after(cutoffDate)) { 
			sld.getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(placeholderShape);
		}
	}
	
	
	/**
	 * A missing common slide data or shape tree is created first. The graphic frame is appended,
	 * and then the tree's group properties are replaced by fresh zeroed ones on every call,
	 * discarding any that were there.
	 */
	public static void addEmbedToSlide(Sld sld, AlternateContent alternateContent, CTTransform2D xfrm ) {
		
		CommonSlideData cSld = sld.getCSld();
		if (cSld==null) {
			cSld = pmlFactory.createCommonSlideData();
			sld.setCSld(cSld);
		}
		GroupShape spTree = cSld.getSpTree();
		if (spTree==null) {
			spTree = pmlFactory.createGroupShape();
			cSld.setSpTree(spTree);			
		}
		CTGraphicalObjectFrame graphicFrame = createGraphicFrame(alternateContent, xfrm);
		spTree.getSpOrGrpSpOrGraphicFrame().add(graphicFrame);
		
		// Group shape properties
		GroupShape.NvGrpSpPr nvGrpSpPr = pmlFactory.createGroupShapeNvGrpSpPr();
		spTree.setNvGrpSpPr(nvGrpSpPr);
		CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
		nvGrpSpPr.setCNvPr(cNvPr);
		cNvPr.setDescr("");
		cNvPr.setName("");
		nvGrpSpPr.setCNvGrpSpPr(dmlFactory.createCTNonVisualGroupDrawingShapeProps());
		nvGrpSpPr.setNvPr(pmlFactory.createNvPr());
		
		CTGroupShapeProperties grpSpPr = dmlFactory.createCTGroupShapeProperties();
		spTree.setGrpSpPr(grpSpPr);
		CTGroupTransform2D xfrmGrp = dmlFactory.createCTGroupTransform2D();
		grpSpPr.setXfrm(xfrmGrp);
		
		// Group extents, offsets and child extents and offsets are all zero, with rotation zero.
		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();
		xfrmGrp.setExt(ext);
		ext.setCx(new Long(0));
		ext.setCy(new Long(0));
		
		xfrmGrp.setRot(new Integer(0));
		
		CTPoint2D off = dmlFactory.createCTPoint2D();
		xfrmGrp.setOff(off);
		off.setY(new Long(0));
		off.setX(new Long(0));
		
		CTPositiveSize2D chExt = dmlFactory.createCTPositiveSize2D();
		xfrmGrp.setChExt(chExt);
		chExt.setCx(new Long(0));
		chExt.setCy(new Long(0));
		
		CTPoint2D chOff = dmlFactory.createCTPoint2D();
		xfrmGrp.setChOff(chOff);
		chOff.setY(new Long(0));
		chOff.setX(new Long(0));

		// Runs last, so any placeholder lands after the graphic frame in the shape tree.
		addShapeAfterCutoff(sld);
	}
	
	/**
	 * The offset arguments come Y first, then X, before the width and height. Callers must keep
	 * this order.
	 */
	public static CTTransform2D createTransform(
			long offY, long offX, long extCx, long extCy) {
		
		CTTransform2D xfrm = dmlFactory.createCTTransform2D();

		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();
		xfrm.setExt(ext);
		// Width:  cx
		// Height:  cy

		ext.setCx(extCx);
		ext.setCy(extCy);
		
		xfrm.setRot(new Integer(0)); // rot="0"


		CTPoint2D off = dmlFactory.createCTPoint2D();
		xfrm.setOff(off);
		off.setY(offY);
		off.setX(offX);

		return xfrm;
	}


	/**
	 * Position and size in pixels
	 * @return
	 */
	public static CTTransform2D createTransformFromPixels(int x, int y, int width, int height) {
		// Each value goes through pixelsToEmu before reaching createTransform in the order given.
		return createTransform(pixelsToEmu(x), pixelsToEmu(y), pixelsToEmu(width), pixelsToEmu(height) );
	}

	/**
	 * Take pos, and size, in pixels
	 * @param imageSize
	 * @return
	 */
	public static CTTransform2D createTransformFromSize(int x, int y, ImageSize imageSize) {
		
		// calcSizeFromPixels fills the millipoint sizes. Dividing by 1000 gives whole points,
		// truncated, and those counts are then passed to pixelsToEmu as pixel counts.
		imageSize.calcSizeFromPixels();
		int heightPx = imageSize.getHeightMpt()/1000;
		int widthPx =  imageSize.getWidthMpt()/1000;
		
		return createTransform(pixelsToEmu(x), pixelsToEmu(y), pixelsToEmu(widthPx), pixelsToEmu(heightPx) );
	}
	
	public static CTTransform2D createTransformFromImage(BinaryPartAbstractImage img,
			int x, int y) throws OLEException {
		
		// Without image info the size cannot be read, so an OLEException with a table message is
		// thrown instead of failing on a null.
		if (img.getImageInfo()==null) {
			throw new OLEException(strings[6] );
		}
		
		// The size is in millipoints and the division truncates; for example, a height of 72500
		// mpt gives 72.
		int heightPx = img.getImageInfo().getSize().getHeightMpt()/1000;
		int widthPx =  img.getImageInfo().getSize().getWidthMpt()/1000;		

		return createTransformFromPixels(x, y, widthPx, heightPx);		
	}

	/**
	 * Builds a style fragment with offsets and extents in whole points, each joined by fragments
	 * from the table. For example, an X offset of 1270000 EMU is written as 100.
	 */
	private static String transformToXml(CTTransform2D xfrm) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(strings[9] );
		sb.append(emuToPoints( xfrm.getOff().getX()));
		sb.append(strings[12] );
		sb.append(emuToPoints( xfrm.getOff().getY()));
		sb.append(strings[5] );
		sb.append(emuToPoints( xfrm.getExt().getCx()));
		sb.append(strings[17] );
		sb.append(emuToPoints( xfrm.getExt().getCy()));
		sb.append(strings[7] );
		
		return sb.toString();
	}
	
	/**
	 * Converts pixels to emu (12700 emu per pixel)
	 * @param px
	 * @return
	 */
	private static long pixelsToEmu(int px) {
		// 635*20 is 12700 EMU per pixel. The product is computed in int before widening to long,
		// so it stays exact only while the magnitude of px is at most 169093.
		return px*635*20;
	}
	
	
	/**
	 * 12700 emu = 1 pt
	 * 
	 * @param val
	 * @return
	 */
	private static int emuToPoints(long val) {
		// val/12700L is integer division, so the fraction is truncated toward zero before
		// Math.round sees it; 19049 EMU gives 1 and 25399 gives 1.
		return Math.round(val/12700L);
	}

	
	public void replaceVmlContent(VMLPart vmlPart, String inputfilepath, CTTransform2D xfrm) throws OLEException {
		
		try {
			// Replacing the whole part resets the shape number to 1025, and createAlternateContent
			// later reuses it for the spid.
			shapeId = 1025; // starts at 1025
			// The part's content is replaced entirely by one wrapped shape, so any shapes it held
			// before are lost.
			vmlPart.setJaxbElement(
					buildVmlXml(shapeId, inputfilepath, xfrm) );
		} catch (Exception e) {
			// Any failure, from building the markup or from unmarshalling it, is rethrown wrapped
			// in OLEException.
			throw new OLEException(e);
		} 
		
	}
	
	public void appendVmlShape(VMLPart vmlPart, String inputfilepath, CTTransform2D xfrm) throws OLEException {
		
		try {
			// Picks the lowest shape number above 1025 whose id is not yet in the part, stores it
			// for the spid, and appends only the shape markup without the outer wrapper.
			shapeId = nextFreeShapeId(vmlPart.getContents().getAny());
			Object element = XmlUtils.unmarshalString(buildVmlMarkup(shapeId, inputfilepath, xfrm));
			vmlPart.getContents().getAny().add(element);
		} catch (Exception e) {
			throw new OLEException(e);
		}

	}
	
	private int nextFreeShapeId(List<Object> list) {
		// result is incremented before the first check, so the first candidate is 1026. If ids for
		// 1026 and 1027 are taken, the loop returns 1028.
		int result = 1025;		
		boolean taken = true;
		while(taken) {
			result++;
			taken = containsVmlId(list, vmlIdFor(result));
		}
		return result;
	}
	
	private String vmlIdFor(int shapeId) {
		// For example, with embedIndex 2 and shapeId 1026 the number is 3*2*1024 + 1026 = 7170,
		// appended to the prefix from the table.
		int id = (3*embedIndex*1024) + shapeId;
		return strings[3] + id;
	}
	
	private static boolean containsVmlId(List<Object> list, String vmlId) {
		for (Object o : list) {
			// Entries may be wrapped in JAXBElement, so each one is unwrapped first. Anything that
			// is not a VML CTShape, or that has a null id, never counts as a match.
			Object unwrapped = XmlUtils.unwrap(o);
			if (unwrapped instanceof CTShape) {
				CTShape shape = ((CTShape)unwrapped);
				if (shape.getVmlId() != null
						&& shape.getVmlId().equals(vmlId) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	private Xml buildVmlXml(int shapeId, String inputfilepath, CTTransform2D xfrm) throws JAXBException {
		
		StringBuilder sb = new StringBuilder();
		// The shape markup is placed between a fixed opening and a fixed closing fragment to form
		// a whole VML document, which is then parsed into the Xml root.
		sb.append(strings[0]);
		sb.append( buildVmlMarkup(shapeId, inputfilepath, xfrm) );
		sb.append(strings[13]);
		
		return (Xml)XmlUtils.unmarshalString(sb.toString());
	}
	
	private String buildVmlMarkup(int shapeId, String inputfilepath, CTTransform2D xfrm) {
		
		StringBuilder sb = new StringBuilder();
		// The style is the table prefix followed by the point-based position and size from
		// transformToXml.
		sb.append(strings[11]);
		sb.append( transformToXml(xfrm));
		sb.append("");
		String style = sb.toString();

		sb = new StringBuilder();
		sb.append(strings[4] );
		sb.append( vmlIdFor(shapeId ));
		sb.append(strings[15] );
		sb.append(style);
		sb.append( strings[10] );
		// The file path is escaped for XML 1.0, so quotes, ampersands or angle brackets in it
		// cannot break the markup that is later unmarshalled.
		sb.append( StringEscapeUtils.escapeXml10(inputfilepath) );
		sb.append( strings[1] );
				
		return sb.toString();
	}
	
	
	// current VML shape number
	private int shapeId;
	
	// index of this embedding, offsets the VML shape id
	private int embedIndex;

}
