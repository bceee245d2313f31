/*
 * Holds the settings for copying a signature image into a form field. These are the input and
 * output file names, the field name, a status text, the image and form-field rectangles, the color
 * space, bits per component and the raw image data. Each setting is stored by a setter and
 * returned unchanged by a getter, and no method checks or converts any value.
 */
package com.so.pdfboxext;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;

public class SoWebSignatureCopyManager {
	public boolean    FIsOpen;
	private float     FFImgLeft;
	private float     FFImgTop;
	private float     FFImgWidth;
	private float     FFImgHeight;
	private float     FIWidth;
	private float     FIHeight;
	/**
	 * Stays null until setColorSpace is called.
	 */
	private wmcolorStatus FColorSpace;
	private int 	  FBPC;
	private byte[]    FImageData;
	private String    FImageName;	
	private COSArray  FColorArray;
	private COSBase   FPageRef;
	private int       FPageRotation;
	private float     FFormLeft;
	private float     FFormTop;
	private float     FFormWidth;
	private float     FFormHeight;
	private String    FCopyinFileName;
	private String    FCopyoutFileName;
  private String    FCopyFieldName;
  private String    FCopyStatus;
	
  /**
   * Image and form sizes start at 1 and the form origin at 0. Bits per component start at 8 and
   * the status at an empty string. Names, image data and the color array start as null.
   */
  public SoWebSignatureCopyManager() { 
  	FFImgLeft = 1;
    FFImgTop = 1;
    FFImgWidth= 1;
    FFImgHeight = 1;
    FIWidth = 1;
    FIHeight= 1;
    FColorSpace = null;
    FBPC= 8;
    FImageData = null;
    FImageName = null;	
    FColorArray = null;
    FPageRef = null;
    FPageRotation = 0;
    FFormLeft = 0;
    FFormTop = 0;
    FFormWidth = 1;
    FFormHeight = 1;
    FCopyinFileName = null;
    FCopyoutFileName = null;
    FCopyFieldName = null;
    FCopyStatus = "";
  }

  public void setCopyStatus (String value) {
  	FCopyStatus = value;
  }

  public String getCopyStatus() {
   return FCopyStatus;
  }
  
	public void setFieldName (String value) {
		FCopyFieldName = value;
	}
	
	public String getFieldName() {
		return FCopyFieldName;
	}
  
	public void setInFileName(String value) {
		FCopyinFileName = value;
	}
	
	public String getInFileName() {
		return FCopyinFileName;
	}
  
	public void setOutFileName(String value) {
		FCopyoutFileName= value;
	}
	
	public String getOutFileName() {
		return FCopyoutFileName;
	}
  
	public void setColorSpace(wmcolorStatus value) {
		FColorSpace = value;
	}
	
	public wmcolorStatus getColorSpace() {
		return FColorSpace;
	}
	
  /**
   * Stores the array reference itself, so later changes made by the caller show through
   * getImageData.
   */
  public void setImgageData(byte[] value) {
  	FImageData = value;
  };
    
	public byte[] getImageData() {
		return FImageData;
	}
	
  public void setBitPerComponent(int value) {
  	FBPC = value;
  };
     
	public int getBitsPerComponent() {
		return FBPC;
	}
	
	/**
	 * Stores the image rectangle as given, as left, top, width and height, with no unit
	 * conversion.
	 */
	public void setImgBounds(float left, float top, float width, float height) {
		FFImgLeft   = left;
		FFImgTop    = top;
		FFImgWidth  = width;
		FFImgHeight = height;
	}
	
  public float getImgBoundLeft() {
    return FFImgLeft;
 	}
    
 	public float getImgBoundTop() {
    return FFImgTop;
  }
   
  public float getImgBoundWidth() {
    return FFImgWidth;
  }
           
  public float getImgBoundHeight() {
  	return FFImgHeight;
  }
          
  public void setFIWidth(float value) {
  	FIWidth = value;
  };
    
  public float getFIWidth() {
  	return FIWidth;
  }
   
  public void setFIHeight(float value) {
  	FIHeight= value;
  };
    
  public float getFIHeight() {
  	return FIHeight;
  }
      
  /**
   * Form-field rectangle, stored the same way as setImgBounds but kept apart from the image
   * rectangle.
   */
  public void setFormFieldBounds (float left, float top, float width, float height) {
  	FFormLeft = left;
  	FFormTop = top;
  	FFormWidth=width;
  	FFormHeight=height;
  }

  public float getFormFieldLeft() {
    return FFormLeft;
  }
            
  public float getFormFieldTop() {
    return FFormTop;
  }
           
  public float getFormFieldWidth() {
    return FFormWidth;
  }
           
  public float getFormFieldHeight() {
  	return FFormHeight;
  }
           
	public void setColorArray(COSArray value) {
		FColorArray=value;
	}

	public int opencopyfile() {
		return 0;
	};

  public int SetUpImageCopy() {
  	  return 0;
  };

  public int setSignImage() {
    return 0;
  }
    
  public int deleteSignField(String fieldname) {
  	return 0;
  }

  public int savecopyfile() {
  	  	return 0;
  };
  
  public int appendCopy() {
  	return 0;
  }

  public String  getContentData() {
  	return null;
  }
 }
