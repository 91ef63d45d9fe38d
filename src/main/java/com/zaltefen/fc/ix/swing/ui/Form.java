package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Field;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * This class is the Java 2 Swing extension of the <CODE>Form</CODE>
 * class from the com.zaltefen.fc.ix.ui package.
 * 
 * @see com.zaltefen.fc.ix.ui.Form
 */
public class Form extends JPanel
implements FieldRef.GUIFieldContainer, com.zaltefen.fc.ix.ui.Form {

   /**
    * Constructs an instance of the <CODE>Form</CODE> class
    * with no name. 
    */
   public Form() {
      this("");
   }

   /**
    * Constructs an instance of the <CODE>Form</CODE> class
    * with the given name.
    * @param aName the name of the <CODE>Form</CODE>
    */
   public Form(String aName) {
      setName(aName);
      // componentTracker is an instance field initializer, so it is already set when the
      // constructor body runs. The maps below exist before any child can be added.
      addContainerListener(componentTracker);
      records = new HashMap();
      fieldMap = new HashMap();
      fieldList = new ArrayList(10);
      labels = new ArrayList(10);
      configureUI();
   }

   /**
    * This method updates the layout of the form
    * and sets the bounds for the form.
    * 
    * @param x the x coordinate
    * @param y the y coordinate
    * @param w the width of the form
    * @param h THE HEIGHT OF THE FORM
    */
   @Override
   public void setBounds(int x, int y, int w, int h) {
      // The layout is computed from the incoming size before the bounds are applied.
      updateLayout(w, h);
      super.setBounds(x, y, w, h);
   }

   /**
    * This method updates the layout of the form
    * 
    * @param w the width of the form
    * @param h THE HEIGHT OF THE FORM
    */
   protected void updateLayout(int w, int h) {
      LayoutManager l = getLayout();
      // if the rows and cols have not been preset
      if (rows < 0 && cols < 0 && l instanceof GridBagLayout) {
         final GridBagLayout gbl = (GridBagLayout)l;

         int cellHeight;
         final int verticalGridAdjust = getTopInsetAdjust() +
            getBottomInsetAdjust();
         cellHeight = GridBagLayoutHelper.getCellHeight(this) +
            verticalGridAdjust;
         int cellWidth = GridBagLayoutHelper.getCellWidth(this);
         // Cell sizes must be positive or the division throws. Example: h 300 with a cell height
         // of 20 plus insets of 2 and 2 gives 12 rows; w 640 with a cell width of 8 gives 80
         // columns.
         rows = h/cellHeight;
         cols = w/cellWidth;
         GridBagLayoutHelper.setupLayout(gbl, this, cols, rows,
                                         verticalGridAdjust);
      }
   }

   /**
    * This method sets the number of rows and columns for the form
    * 
    * @param rows the number of rows in the form
    * @param cols the number of columns in the form
    */
   void setRowsAndColumns(int rows, int cols) {
      // Passing negative values for both re-enables automatic sizing in updateLayout; a
      // non-negative value for either one suppresses it.
      this.rows = rows;
      this.cols = cols;
   }

   /**
    * This method clears the form
    */
   public void clear() {
      int s = fieldList.size();
      for (int x = 0; x < s; x++) {
         // fieldList holds only FormFields, so each lookup returns the component itself and clears
         // its own adapter.
         FormFieldAdapter.getFormField((Component)fieldList.get(x)).
            getAdapter().clear();
      }
   }

   protected ArrayList getLabels() {
      return labels;
   }

   /**
    * This method remove the form and reinitialize the window searched
    * and parentWindow member variables.
    */
   @Override
   public void removeNotify() {
      super.removeNotify();
      // Resetting the cache makes the next getParentWindow search again after the form is re-added
      // elsewhere.
      parentWindow = null;
      windowSearched = false;
   }

   private boolean windowSearched = false;
   private AbstractWindow parentWindow;

   AbstractWindow getParentWindow() {
      // The nearest enclosing AbstractWindow is cached after the first call, including a null
      // result when there is none, until removeNotify.
      if(!windowSearched) {
         windowSearched = true;
         Container parent;
         for (parent = getParent();
              parent != null && !(parent instanceof AbstractWindow);
              parent = parent.getParent());

         if(parent != null)
            parentWindow = (AbstractWindow)parent;
      }

      return parentWindow;
   }

   /**
    * This method add a ScreenRecord to the form
    * @param elem the ScreenRecord to add to the form
    */
   public void addElement(ScreenRecord elem) {
      String name;
      // The first record added under a name is kept; later ones with the same name are ignored.
      if (!records.containsKey(name = elem.getName())) {
         records.put(name, elem);
      }
   }

   /**
    * This method return a reference to the given field
    * @param field the name of the field to find
    * @return a reference to the given field
    */
   public Component getField(String field) {
      Component f = (Component)fieldMap.get(field);

      if (f != null) {
         return f;
      } else {
         // An unknown field name throws CodedException rather than returning null.
         throw new CodedException(-1102);
      }
   }

   /**
    * This method return a reference to the given field
    * contained in the given record
    * 
    * @param field the name of the field to find
    * @param record the name of the record containing the field
    * @return a reference to the given field
    */
   public Component getField(String field, String record) {
      ScreenRecord sr = (ScreenRecord)records.get(record);

      if (sr != null) {
         return sr.getField(field);
      } else {
         throw new CodedException(-1108);
      }
   } 

   /**
    * This method return a reference to the given field. The field should be
    * from a sub array at the row indicated by the index parameter.
    * If the record name is null, this
    * field is a column field and the method tries to find the field in any
    * sub array that may exist.
    * 
    * @param field the name of the field to find
    * @param record the name of the record or subArray containing the field
    * @param index 0 based index to the row within the subArray
    * @return a reference to the given field
    */
   public Component getField(String field, String record, int index) {
      // With no record name, only column arrays are searched: records whose first field is a
      // FieldGroup. The first match in HashMap order wins. An index at or past a column's field
      // count moves on to the next record, and no match throws -1108.
      if (record == null) {
         Iterator it = records.values().iterator();
         while (it.hasNext()) {
            ScreenRecord current = (ScreenRecord)it.next();
            if (current.getRowCount() > 0 &&
                current.getField(0) instanceof FieldGroup) {
               FieldGroup column = (FieldGroup)current.getField(field);
               if (column != null && column.getFieldCount() > index)
                  return column.get(index);
            }
         }
         // throw an exception if the field is not found
         throw new CodedException(-1108);
      } else {
         return getRecord(record, index).getField(field);
      }
   } // end getField(String,String,int)


   /**
    * This method returns a list of fields from de form
    * @param fieldReferences list of fields to find in the form
    * @return a list of fields
    */
   public Component[] getFields(Field... fieldReferences) {
      int len = fieldReferences.length;
      Component fields[] = new Component[len];
      for (int i = 0 ; i < len; i++) {
         // Every reference must be a FieldRef, or the cast throws ClassCastException. Results keep
         // the argument order.
         fields[i] = ((FieldRef)fieldReferences[i]).getField(this);
      }

      return fields;
   }

   /**
    * This method return a reference to the given record
    * @param record the name of the record to find
    * @return a reference to the given record
    */
   public ScreenRecord getRecord(String record) {
      ScreenRecord sr = (ScreenRecord)records.get(record);

      if (sr != null) {
         return sr;
      } else {
         throw new CodedException(-1108);
      }
   }

   /**
    * This method return a reference to the given record
    * @param record the name of the record to find
    * @param index 0 based index
    * @return a reference to the given record
    */
   public ScreenRecord getRecord(String record, int index) {
      ScreenRecord sr = (ScreenRecord)records.get(record);

      if (sr != null) {
         return sr.getRow(index);
      } else {
         throw new CodedException(-1108);
      }
   }


   /**
    * This method set the content of the fields
    * @param fields the list of fields to modify
    * @param values the list of values
    */
   public void displayTo(Component[] fields, Object ... values) {
      // Without colors, adapters keep their current colors.
      displayTo(fields, values, null, null);
   }

   /**
    * This method set the content of the fields
    * @param fields the list of fields to modify
    * @param values the list of values
    * @param foreground foreground color
    * @param background background color
    */
   public void displayTo(
                         Component[] fields, Object[] values,
                         Color foreground, Color background) {
      // Created on first use and then reused; displayTo resets its state on each call.
      if (displayManager == null)
         displayManager = new DisplayManager();
      displayManager.displayTo(fields, values, foreground, background);
   }

   /**
    * This method return a FieldRef object created with the given fields
    * @param fld the field to find
    * @return a FieldRef
    */
   public static FieldRef getFldRef(final String fld) {
      return new NamedField(fld) {
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getField(field);
         }
         public Component getField(FieldRef.FieldContainer owner) {
            return owner.getField(field);
         }
         public Component[] getFields(FieldRef.FieldColumnContainer owner) {
            return owner.getFields(field); 
         }
      };
   }
   
   /**
    * This method return a FieldRef object created with the given fields
    * @param rec the name of the record containing the field
    * @param fld the name of the field to find
    * @return a FieldRef
    */
   public static FieldRef getFldRef(final String rec, final String fld) {
      return new FullyNamedField(rec, fld) {
         // Argument order differs by container: GUIFieldContainer takes (field, record), while the
         // other two take (record, field).
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getField(field, record);
         }
         public Component getField(FieldRef.FieldContainer owner) {
            return owner.getField(record, field);
         }
         public Component[] getFields(FieldRef.FieldColumnContainer owner) {
            return owner.getFields(record, field);
         }
     };
   }

   /**
    * This method return a FieldRef object created with the given fields
    * @param rec the name of the record containing the field
    * @param fld the name of the field to find
    * @param index 0 based index of the row within the array
    * @return a FieldRef
    */
   public static FieldRef getFldRef(
                                    final String rec,
                                    final String fld,
                                    final int index) {

      return new FullyNamedField(rec, fld) {
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getField(field, record, index);
         }
      };
   }

   /**
    * This method return a FieldRef object created with the given record
    * @param record the name of the record to create
    * @return a FieldRef
    */
   public static FieldRef getRecRef(final String record) {
      return new BaseFieldRef(record, -1, null, null) {
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getRecord(record);
         }
         // Matches any component whose adapter lists this record through addRecordName.
         public boolean isReferent(Component c) {
            return FormFieldAdapter.getFormField(c)
               .getAdapter().belongsTo(record);
         }
      };
   }

   /**
    * This method return a FieldRef object created with the given record
    * @param record the name of the record to create
    * @param index 0 based index to the row within the record
    * @return a FieldRef
    */
   public static FieldRef getRecRef(final String record, final int index) {
      return new BaseFieldRef(record, index, null, null) {
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getRecord(record, index);
         }
         public boolean isReferent(Component c) {
            return FormFieldAdapter.getFormField(c)
               .getAdapter().belongsTo(record);
         }
      };
   }

   /**
    * This method return a FieldRef object created with the given fields
    * @param record the name of the record to create
    * @param f1 the name of the first field
    * @param f2 the name of last field
    * @return a FieldRef
    */
   public static FieldRef getRecRef(final String record,
                                    final String f1, final String f2) {
      return new BaseFieldRef(record, -1, f1, f2) {
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getRecord(record).getSubset(f1, f2);
         }
         // Ranged and array references support getField only; isReferent always throws.
         public boolean isReferent(Component c) {
            throw new IllegalArgumentException
               ("Invalid field reference for method isReferent");
         }
      };
   }

   /**
    * This method return a FieldRef object created with the given fields
    * @param record the name of the record to create
    * @param index 0 based index to the row within the record
    * @param f1 the name of the first field
    * @param f2 the name of last field
    * @return a FieldRef
    */
   public static FieldRef getRecRef(final String record,
                                    final int index,
                                    final String f1, final String f2) {
      return new BaseFieldRef(record, index, f1, f2) {
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getRecord(record, index).
                               getSubset(f1, f2);
         }
         public boolean isReferent(Component c) {
            throw new IllegalArgumentException
               ("Invalid field reference for method isReferent");
         }
      };
   }

   /**
    * This method return a FieldRef object created with the given array
    * @param arrayName the name of the array to find in the form
    * @return a FieldRef
    */
   public static FieldRef getArrRef(final String arrayName) {
      return new BaseFieldRef(arrayName, -1, null, null) {
         public Component getField(FieldRef.GUIFieldContainer owner) {
            return owner.getRecord(arrayName);
         }
         public boolean isReferent(Component c) {
            throw new IllegalArgumentException
               ("Invalid field reference for method isReferent");
         }
      };
   }

   ContainerListener componentTracker = new ContainerListener() {
         public void componentAdded(ContainerEvent e) {
            registerComponent(e.getChild());
         }
         public void componentRemoved(ContainerEvent e) {
            unRegisterComponent(e.getChild());
         }
      };

   /**
    * This method register a component as a member of the form
    * @param c the component to add
    */
   protected void registerComponent(Component c) {
      // fieldMap keeps the first component registered under each name, including labels and
      // containers. An unnamed component can hold the null key.
      String name = c.getName();
      if (!fieldMap.containsKey(name)) {
         fieldMap.put(name, c);
      }

      // FormFields and labels are leaves. Any other container is watched for later additions, and
      // its current children are registered under the tree lock so the child list cannot change
      // during the walk.
      if (c instanceof FormField) {
         fieldList.add(c);
      } else if (c instanceof JLabel) {
         labels.add(c);
      } else if (c instanceof Container) {
         Container container = (Container)c;
         container.addContainerListener(componentTracker);
         synchronized (container.getTreeLock()) {
            int count = container.getComponentCount();
            for (int i = 0; i < count; i++) {
               registerComponent(container.getComponent(i));
            }
         }
      }
   }

   /**
    * This method unregister a component as a member of the form
    * @param c the component to remove
    */
   protected void unRegisterComponent(Component c) {
      // Only FormFields are removed from fieldMap, and removal is by name, so whichever component
      // holds that name is dropped.
      if (c instanceof FormField) {
         fieldList.remove(c);
         fieldMap.remove(c.getName());
      } else if (c instanceof JLabel) {
         labels.remove(c);
      }

      if (c instanceof Container) {
         Container container = (Container)c;
         container.removeContainerListener(componentTracker);
         if (!(c instanceof FormField) && !(c instanceof JLabel)) {
            synchronized (container.getTreeLock()) {
               int count = container.getComponentCount();
               for (int i = 0; i < count; i++) {
                  unRegisterComponent(container.getComponent(i));
               }
            }
         }
      }
   }

   private ArrayList fieldList;
   private HashMap fieldMap;
   private HashMap records;
   private ArrayList labels;
   private DisplayManager displayManager;

   /**
    * -1 means not yet computed or preset.
    */
   int topInset = -1;
   int bottomInset = -1;
   int rows = -1;
   int cols = -1;

   /**
    * This class displays values in fields and preserves color information
    */
   class DisplayManager {
      int fIdx;
      int sIdx;
      int displayedFields;
      Color fore;
      Color back;
      Component[] fields;
      
      /**
       * Colors are applied only when at least one is given.
       */
      void displayValue(FormField field, Object value) {
         FormFieldAdapter adapter = field.getAdapter();
         adapter.setValue(value);
         if(fore != null || back != null) {
            adapter.setColors(fore, back);
         }
         ++ displayedFields;
      }
      
      void displayValue(Object value) {
         // A Record is flattened, and each element takes a slot as if it were passed separately.
         // The reset before and after leaves its cursor at the start.
         if(value instanceof Record) {
            Record r = (Record)value;
            r.reset();
            int len = r.getSize();
            for(int x = 0; x < len; ++x) {
               value = r.getObject();	
               displayValue(value);
            }
            r.reset();
         } else {
            // Each non-Record value fills the next slot. A ScreenRecord hands out its fields one
            // at a time through sIdx and moves fIdx on only after its last field; any other
            // component takes one value. For fields {record of 3 fields, label} and 4 values, the
            // first three fill the record and the fourth fills the label. A value past the last
            // slot indexes beyond fields and throws ArrayIndexOutOfBoundsException.
            Component field = fields[fIdx];
            if(field instanceof ScreenRecord) {
               ScreenRecord sr = (ScreenRecord)field;
               field = sr.getField(sIdx++);
               if(sr.getCount() == sIdx) {
                  ++ fIdx;
                  sIdx = 0;
               }
            } else {
               ++ fIdx;
            }
            // A field list receives the value only in its first element.
            if(field instanceof FormFieldList) {
               field = ((FormFieldList)field).get(0);
            }
            if(field instanceof FormField) {
               displayValue(FormFieldAdapter.getFormField(field), value);
            } else if(field instanceof JLabel) {
               ((JLabel)field).setText(value.toString().trim());
               ++ displayedFields;
            } else if(field instanceof JButton ) {
               JButton but = (JButton)field;               
               // A button whose client property CLASS equals "BITMAP" takes the value as an image
               // resource path instead of as text.
               if(but.getClientProperty("CLASS") != null &&
                  but.getClientProperty("CLASS").equals("BITMAP")) {
                  but.setIcon(createImageIcon(value.toString().trim(),""));
        	   } else {      	   
                  ((AbstractButton)field).setText(value.toString().trim());
               }
               ++ displayedFields;
            } else if(field instanceof JTextComponent ) {
               ((JTextComponent)field).setText(value.toString().trim());
               ++ displayedFields;
            } else if (field instanceof JPanel) {
           	   // The title takes the value untrimmed, unlike text.
           	   if (((JPanel)field).getBorder() instanceof TitledBorder) {
           		   ((TitledBorder)((JPanel)field).getBorder()).setTitle(value.toString());
                   ++ displayedFields;               	   
               }
            }
         }
      }

      protected ImageIcon createImageIcon(String path, String description) {
    	  
          try {
        	  // The path is lowercased and backslashes become slashes before lookup, and it is
        	  // resolved with the system class loader. On any failure a message is printed and
        	  // null is returned, so the button gets no icon.
        	  path = path.toLowerCase();
        	  
        	  if(path.endsWith(".bmp") || path.endsWith(".ico")){
        		  Image image = ImageIO.read(ClassLoader.getSystemResourceAsStream(path.replace('\\','/')));
                  return new ImageIcon(image);
        	  }else if(path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")){
    			  URL imgURL = ClassLoader.getSystemResource(path.replace('\\','/'));
                  return new ImageIcon(imgURL, description);
        	  }else{
        		  Image image = ImageIO.read(ClassLoader.getSystemResourceAsStream(path.replace('\\','/')));
                  return new ImageIcon(image);
        	  }
          }
          catch(Exception error) {
          }
          System.err.println("Couldn't find file: " + path);
          return null;
      }
      
      void displayTo(
                     Component[] fields, Object[] values,
                     Color fore,
                     Color back) {
         // State is reset here so a previous call does not shift the slots.
         this.fore = fore;
         this.back = back;
         fIdx = 0;
         sIdx = 0;
         displayedFields = 0;
         this.fields = fields;
         GUIUtilities.inDispatchThread(true, new Runnable() {
               public void run() {
                  int len = values.length;
                  for (int i = 0; i < len; i++) {
                     displayValue(values[i]);
                  }
               }
            });
         // displayedFields counts written values, not entries of fields, so a ScreenRecord counts
         // once for each field it receives. A JPanel without a TitledBorder takes a slot but adds
         // nothing to the count.
         if (displayedFields < fields.length) {
            throw new CodedException(-1109);
         }
      }
   }  // end class DisplayManager

   /**
    * Default properties used to configure the initial <code>Form</code>
    */
   private static final Font DEFAULT_FONT = new Font("Monospaced",
                                                     Font.PLAIN, 12);
   private static final boolean DEFAULT_OPAQUE_FLAG = false;
   private void configureUI() {
      Boolean opaque = ((Boolean)UIManager.get("Form.opaque"));
      Color background = UIManager.getColor("Form.background");
      // The form is opaque when Form.opaque is TRUE, taking Form.background if one is given, or
      // when Form.designerMode is undefined. Any designerMode value, even FALSE, makes it
      // transparent unless Form.opaque is TRUE.
      if (opaque != null && opaque.booleanValue()) {
         setOpaque(true);
         if(background != null) {
            setBackground(background);
         }
      } else if(((Boolean)UIManager.get("Form.designerMode")) == null) {
         setOpaque(true);
      } else {
         setOpaque(false);
      }

      // Falls back to 12 point monospaced when the look and feel defines no Window.font.
      Font f = UIManager.getFont("Window.font");
      if(f != null) {
         setFont(f);
      } else {
         setFont(DEFAULT_FONT);
      }
   }

   protected int getTopInsetAdjust() {
      // Computed once and then cached. The lookup order is Form.<name>.layout.inset.top, then
      // Form.layout.inset.top, then the top of the text field border insets. A form named "main"
      // first tries "Form.main.layout.inset.top". A negative configured value falls through to the
      // border default.
      if (topInset < 0) {
         String key1 = getName();
         // An unnamed or empty-named form has no form-specific key.
         if (key1 == null || key1.length() == 0) {
            key1 = null;
         } else {
            key1 = new StringBuilder().
               append("Form.").
               append(key1).
               append(".layout.inset.top").
               toString();
         }
         String key2 = "Form.layout.inset.top";

         topInset = getInset(key1, key2);
         if (topInset < 0) {
            topInset = getDefaultInsets().top;
         }
      } 

      return topInset;
   }

   protected int getBottomInsetAdjust() {
      // Same lookup as the top inset, using the bottom keys and the bottom border inset.
      if (bottomInset < 0) {
         String key1 = getName();
         if (key1 == null || key1.length() == 0) {
            key1 = null;
         } else {
            key1 = new StringBuilder().
               append("Form.").
               append(key1).
               append(".layout.inset.bottom").
               toString();
         }
         String key2 = "Form.layout.inset.bottom";

         bottomInset = getInset(key1, key2);
         if (bottomInset < 0) {
            bottomInset = getDefaultInsets().bottom;
         }
      }

      return bottomInset;
   }

   /**
    * Returns the first Integer found under key1, then under key2, or -1 if neither has one. Values
    * of other types are ignored and a null key is skipped.
    */
   static int getInset(String key1, String key2) {
      int inset = -1;
      Object value = null;
      if (key1 != null) {
         value = UIManager.get(key1);
      }
      if (value instanceof Integer) {
         inset = ((Integer)value).intValue();
      } else if (key2 != null) {
         value = UIManager.get(key2);
         if (value instanceof Integer) {
            inset = ((Integer)value).intValue();
         }
      }

      return inset;
   }

   static Insets defaultInsets;
   static Insets getDefaultInsets() {
      // The border insets are read once, with a null component; if reading throws, all insets are
      // zero. Without a TextField.border nothing is cached and null is returned.
      if (defaultInsets == null) {
         Border b = UIManager.getBorder("TextField.border");
         if (b != null) {
            try {
               defaultInsets = b.getBorderInsets(null);
            } catch (Exception ex) {
               defaultInsets = new Insets(0, 0, 0, 0);
            }
         }
      }

      return defaultInsets;
   }
}
