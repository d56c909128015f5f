/*
 * Edits the gradient held by a GradientColorChooser, which is a set of numeric keys, each mapped
 * to a ColorForPoint with below, at and above colors, plus the internal code of the column it
 * applies to. When the window opens, the chooser's gradient and column are saved for Cancel,
 * pushed onto a static recent list and shown. Add/Edit and Delete change the gradient through the
 * chooser, refill the current-colors list and notify the table model. The column list is filled
 * only after the server configuration has been parsed and filter images requested, and each image
 * arrival rebuilds it on the Swing thread. Callers must set gradientColorChooser before showing
 * the dialog, and columns before the column list is built, because the code reads both without
 * null checks.
 */
package com.meldevik.gui;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ImageCacheManager;
import com.meldevik.util.ColorForPoint;
import com.meldevik.util.ColumnConfigurationRenderer;
import com.meldevik.util.ExitAction;
import com.meldevik.util.GradientColorChooser;
import com.meldevik.util.GradientInfo;
import com.meldevik.util.RowDataTableModel;
import com.meldevik.util.TopListColorPickerRecentRenderer;
import com.meldevik.util.TopListColorPickerRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Receives two callbacks: one when the top-list configuration has been parsed, and one each time a
 * cached image becomes available. The constructor's flag decides whether the dialog is modal.
 */
public class TopListColorChooser extends javax.swing.JDialog implements ImageCacheManager.CachedImageAvailable, ConfigWindowManager.IConfigWindowManagerCallback {

	private static final Logger logger = Logger
			.getLogger(TopListColorChooser.class.getName());

	/**
	 * Assigned by the caller. The window-open step and every handler read it, so it must be set
	 * before the dialog is shown.
	 */
	public GradientColorChooser gradientColorChooser;
	/**
	 * Column descriptions supplied by the caller. updateColumns iterates this list, so it must be
	 * non-null before the configuration load or an image callback triggers a rebuild.
	 */
	public List<ColumnInfo> columns = null;
	private ConnectionMaster connectionMaster;
	/**
	 * Loads the top-list configuration from the server and calls onLoaded when parsing is done.
	 */
	private ConfigWindowManager configurationWindowManager = new ConfigWindowManager();
	private ImageCacheManager imageCacheManager;
	/**
	 * Filters keyed by internal code, filled in loadImageCache and handed to the column renderer.
	 */
	private Map<String, ConfigWindowManager.Filter> masterFilter = new HashMap<String, ConfigWindowManager.Filter>();

	/**
	 * Table model whose fireTableDataChanged is called after each gradient or column change, so
	 * its listeners pick up the new colors.
	 */
	private final RowDataTableModel topListModel;
	/**
	 * Column internal code strings shown in pnlSort.
	 */
	DefaultListModel columnModel = new DefaultListModel();
	/**
	 * Map.Entry<Double, ColorForPoint> items of the gradient being edited.
	 */
	DefaultListModel currentColorModel = new DefaultListModel();
	/**
	 * GradientInfo items copied from the shared recent list.
	 */
	DefaultListModel recentColorModel = new DefaultListModel();
	/**
	 * This button is never added to the layout. It only carries the ExitAction that OK fires
	 * through doClick.
	 */
	private JButton mockButton = new JButton();
	private boolean isDialogResultOK = false;
	// state of the last Add/Edit, used to scroll the added point into view
	private boolean wasAddDone = false;
	/**
	 * Key and point from the last Add/Edit. loadCurrentColors matches both to find the row to
	 * scroll to.
	 */
	private double cKeyAdded;
	private ColorForPoint cPtAdded;
	
	/**
	 * Column and gradient captured when the window opens. Cancel writes them back.
	 */
	private String initialColumn;
	private GradientInfo initialColors;
	/**
	 * Key of the last selected current color or of the last Add/Edit. Delete removes this key.
	 */
	private double colorKey;
	/**
	 * Set by Delete. The next current-color selection event only clears it and returns.
	 */
	private boolean deletingCurrentColor = false;
	
	// holds the internal code of the selected column
	private String iD = "";
	/**
	 * Shared by every instance of this dialog. Entries are ordered newest first, with at most 15.
	 */
	private static final List<GradientInfo> recentColors = new ArrayList<GradientInfo>();
	// create a ColorForPoint field for use when new color points are chosen
	private ColorForPoint ptColors = new ColorForPoint();

	/**
	 * Kept in a field so loadCurrentColors can detach it while refilling the list and attach it
	 * again afterwards.
	 */
	private final ListSelectionListener McurrentColorSelectionListener;

	/** Creates new form TopListColorChooser */
	public TopListColorChooser(java.awt.Frame parent, boolean modal,
			ConnectionMaster masterConnection, String config,
			RowDataTableModel comp) {
		super(parent, modal);
		// initComponents must run first, because every following line uses the components it
		// creates.
		initComponents();
		topListModel = comp;
		connectionMaster = masterConnection;
		this.setTitle("Top List Color Chooser");
		// The load finishes through onLoaded, which fills the column list. Until then pnlSort
		// stays empty.
		configurationWindowManager.loadFromServer(connectionMaster,
				ConfigWindowManager.ConfigurationType.TOP_LIST, this, config);
		imageCacheManager = connectionMaster.getImageCacheManager();
		// Each image-available callback rebuilds the column list and restores its selection.
		imageCacheManager.addCachedImageAvailableCallback(this);

		// Delete stays disabled until a current color is selected, so colorKey holds a real key
		// when Delete is first pressed.
		btnDelete.setEnabled(false);

		pnlSort.setModel(columnModel);
		pnlCurrentColor.setModel(currentColorModel);
		pnlCurrentColor.setCellRenderer(new TopListColorPickerRenderer());
		pnlRecentColor.setModel(recentColorModel);
		pnlRecentColor.setCellRenderer(new TopListColorPickerRecentRenderer());
		//
		McurrentColorSelectionListener = new ListSelectionListener() {
			
			// Copies the selected entry into the editor: its key goes into the text box and its
			// three colors into the below, at and above buttons. AltColor picks each button's text
			// color from its background. Pressing Add/Edit afterwards writes the values back under
			// that same key.
			public void valueChanged(ListSelectionEvent e) {
	           	 if (deletingCurrentColor) {
	           		 // the selection change comes from a delete, nothing is selected
	           		 deletingCurrentColor = false;
	           		 return;
	           	 }
				 
				 btnDelete.setEnabled(true);
				 @SuppressWarnings("unchecked")
				 Map.Entry<Double, ColorForPoint> entry = 
					 (Map.Entry<Double, ColorForPoint>) pnlCurrentColor.getSelectedValue();
				 // Stored so Delete knows which key to remove.
				 colorKey = entry.getKey();
				 ColorForPoint cPoint = (ColorForPoint) entry.getValue();
				 // For example, key 5.0 is shown as "5" and key 2.5 as "2.5".
				 txtValue.setText(getValueString(colorKey));
				 btnBelow.setBackground(cPoint.Below);
				 btnBelow.setForeground(GradientInfo.AltColor(btnBelow.getBackground()));
				 btnAt.setBackground(cPoint.At);
				 btnAt.setForeground(GradientInfo.AltColor(btnAt.getBackground()));
				 btnAbove.setBackground(cPoint.Above);
				 btnAbove.setForeground(GradientInfo.AltColor(btnAbove.getBackground()));	
			}
		};
		pnlCurrentColor.addListSelectionListener(McurrentColorSelectionListener);

		// when user selects a recent gradient color this listener
		// will write the GradientInfo object to the gradientColorChooser
		// and to the current colors
		ListSelectionListener reci = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				GradientInfo gInfo = (GradientInfo) pnlRecentColor.getSelectedValue();
				// The chooser takes the recent gradient before the current-colors list is refilled
				// from it and the table model is notified.
				gradientColorChooser.setGradientInfo(gInfo);
				loadCurrentColors(gInfo);
			}
		};
		pnlRecentColor.addListSelectionListener(reci);

		// must get selected column every time it is pressed.
		MouseListener ml = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				iD = pnlSort.getSelectedValue().toString();
				gradientColorChooser.setFieldInternalCode(iD);
				// Notifies the table so it redraws using the column code now set in the chooser.
				comp.fireTableDataChanged();
			}
		};
		pnlSort.addMouseListener(ml);
		
		// ExitAction receives this dialog and the name "Mock". OK runs it through doClick before
		// disposing.
		mockButton
				.setAction(new ExitAction(this, "Mock"));

	}

	/**
	 * invoked when the configWindowManager has parsed the filters from 
	 * the server
	 */
	public void onLoaded(ConfigWindowManager configurationWindowManager) {
		// Hands the work to the Swing event thread, because the callback may arrive off that
		// thread and loadImageCache changes Swing models and renderers.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				loadImageCache();		
			}
		});
	}
	/**
	 * Invoked when an Image becomes available from the server;
	 * refreshes the columns in the AWT Thread.
	 */
	public void onCachedImageAvailable() {
		// Both steps touch Swing list models, so they are queued onto the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateColumns();
				highLightSelectedItem();
			}
		});		
	}
	// need to refresh the ColumnInfo map info
	private void updateColumns(){
		// Rebuilt from scratch, so repeated image callbacks never duplicate entries.
		columnModel.clear();
		Iterator<ColumnInfo> i = columns.iterator();
		 while (i.hasNext()) {
			ColumnInfo cInfo = (ColumnInfo) i.next();
			// Codes containing "D_" anywhere are left out. For example, "PRICE" is listed, while
			// "D_PRICE" and "X_D_Y" are not.
			if (!cInfo.getInternalCode().contains("D_"))
					columnModel.addElement(cInfo.getInternalCode());
        }
	}

	/**
	 * Selects in pnlSort the column whose code equals the chooser's. If none matches and the list
	 * has rows, row 0 is selected; an empty list keeps no selection. For example, with codes [A,
	 * B, C], chooser code B selects index 1 and code Z selects index 0.
	 */
	private void highLightSelectedItem() {
		boolean found = false;
		for (int i = 0; i < columnModel.getSize(); i++) {
			String test = (String) columnModel.get(i);
			if (test.equals(gradientColorChooser.getFieldInternalCode())) {
				pnlSort.setSelectedIndex(i);
				found = true;
				break;
			}
		}
		if (!found && columnModel.getSize() != 0) {
			pnlSort.setSelectedIndex(0);
		}
	}

	/**
	 * Moves a gradient to the front of the shared recent list. An equal entry is removed first, so
	 * a gradient added only through here appears once, and the list is then cut back to 15. For
	 * example, adding a new gradient to 15 entries makes 16 and drops the last, oldest one.
	 * Re-adding the gradient at index 4 just moves it to index 0.
	 */
	private static void AddToRecentColors(GradientInfo change) {
		isGradientInfoObjectAlreadyInList(change);
		recentColors.add(0, change);
		// so that list cannot grow indefinitely
		while (recentColors.size() > 15) {
			recentColors.remove(recentColors.size() - 1);
		}
	}

	// removes a matching entry so it can be added again at the front
	private static boolean isGradientInfoObjectAlreadyInList(GradientInfo info) {
		// Matching uses GradientInfo.Equals rather than ==. The method returns right after the
		// removal, so the for-each iterator is never advanced over the changed list.
		for (GradientInfo c : recentColors) {
			if (c.Equals(info)) {
				// remove this instance
				recentColors.remove(c);
				return true;
			}
		}
		return false;
	}
	
	public boolean getDialogResultOK() {
		return isDialogResultOK;
	}

	public GradientColorChooser getGradientColorChooser() {
		return gradientColorChooser;
	}

	/**
	 * Formats a key for the text box. A value with no fractional part is printed through int, so
	 * 7.0 becomes "7", while 0.25 keeps Double.toString form.
	 */
	private String getValueString(double val) {
		String retVal = "";
		if ((val % 1) == 0) {
			int result = (int) val;
			retVal = Integer.toString(result);
		} else {
			retVal = Double.toString(val);
		}
		return retVal;
	}

	/**
	 * Refills the current-colors list with the gradient map's entries in the map's own iteration
	 * order, then notifies the table model. After an Add/Edit it also scrolls to the row whose key
	 * and colors both match the point just added.
	 */
	private void loadCurrentColors(GradientInfo gInfo) {
		pnlCurrentColor.removeListSelectionListener(McurrentColorSelectionListener);
		// the listener is removed so refilling the list does not trigger it
		currentColorModel.clear();
		// The list holds the map's own Map.Entry objects. The renderer and the selection listener
		// cast each item back to this type.
		for (Map.Entry<Double, ColorForPoint> entry: gInfo.Map.entrySet()) {
			currentColorModel.addElement(entry);
		}
		// if the add was done we will ensure the index is visible
		if (wasAddDone) {
			int i = 0;
			for (; i < currentColorModel.size(); i++) {
				Object element = currentColorModel.getElementAt(i);
				@SuppressWarnings("unchecked")
				Map.Entry<Double, ColorForPoint> item = (Map.Entry<Double, ColorForPoint>)element;
				// check for key match
				if (item.getKey() == cKeyAdded) {
					// check for value match
					if (item.getValue().Equals(cPtAdded)){
						// ensure the index is visible and break out of for loop
						pnlCurrentColor.ensureIndexIsVisible(i);
						break;
					}
				}
			}
			wasAddDone = false;
		}
		topListModel.fireTableDataChanged();
		// Reattached only after the list is full again, so later user clicks reach the editor.
		pnlCurrentColor.addListSelectionListener(McurrentColorSelectionListener);
		wasAddDone = false;
	}

	/**
	 * Shows the shared recent gradients in the same newest-first order. It must run after
	 * AddToRecentColors for the latest gradient to appear.
	 */
	private void loadRecentColors() {
		recentColorModel.clear();
		for (GradientInfo gI: recentColors) {
			recentColorModel.addElement(gI);
		}
	}

	/**
	 * Requests each parsed filter's image through the cache and records the filter by internal
	 * code. Only then is the column renderer created with the filled map, and the list is built.
	 */
	private void loadImageCache() {
		for (ConfigWindowManager.Filter f : configurationWindowManager.getFiltersInOrder()) {
			// requests the filter image so it gets cached
			imageCacheManager.getFilter(f.getMinCode(), false);
			masterFilter.put(f.getInternalCode(), f);
		}
		pnlSort.setCellRenderer(new ColumnConfigurationRenderer(imageCacheManager, null, masterFilter));
		// in case there is a cached CachedImage Available callback
		updateColumns();
		highLightSelectedItem();
	}

	/**
	 * Opens a modal color dialog that starts from the button's current background. Only its OK
	 * action changes the button, setting the background and a readable text color. Because the
	 * dialog is modal, setVisible blocks, so callers that read the button afterwards see the
	 * chosen color, or the unchanged one after cancel.
	 */
	private void setColor(final JButton button) {
		final JColorChooser chooser = AlertColorPicker
				.simplifyColorChooserPanel(button.getBackground());

		JDialog alertDialog = JColorChooser.createDialog(this, "Color", true,
				chooser, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// runs when the color dialog is confirmed
						button.setBackground(chooser.getColor());
						button.setForeground(GradientInfo.AltColor(button.getBackground()));
					}
				}, null);

		alertDialog.setVisible(true);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        pnlRecentColor = new javax.swing.JList();
        jScrollPane2 = new javax.swing.JScrollPane();
        pnlCurrentColor = new javax.swing.JList();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        btnDelete = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        btnAt = new javax.swing.JButton();
        btnAbove = new javax.swing.JButton();
        txtValue = new javax.swing.JTextField();
        btnBelow = new javax.swing.JButton();
        btnAdd = new javax.swing.JButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        pnlSort = new javax.swing.JList();
        jLabel3 = new javax.swing.JLabel();
        btnOK = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // A close request from the title bar runs windowClosing and then disposes the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        // windowOpened captures the starting state and fills the lists. windowClosing fires only
        // on a close request from the window, not when OK or Cancel call dispose.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Top List Color Chooser", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.TOP));

        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jScrollPane1.setViewportView(pnlRecentColor);

        jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Single selection, so getSelectedValue yields exactly the entry being edited.
        pnlCurrentColor.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        pnlCurrentColor.setName("current"); // NOI18N
        jScrollPane2.setViewportView(pnlCurrentColor);

        jLabel1.setText("Current colors:");

        jLabel2.setText("Recent settings:");

        btnDelete.setText("Delete");
        btnDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        // Starting colors of the three editor buttons, kept until an entry is selected or the user
        // picks new ones.
        btnAt.setBackground(new java.awt.Color(0, 0, 0));
        btnAt.setForeground(new java.awt.Color(255, 255, 255));
        btnAt.setText("=");
        btnAt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAtActionPerformed(evt);
            }
        });

        btnAbove.setBackground(new java.awt.Color(255, 0, 0));
        btnAbove.setText(">");
        btnAbove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAboveActionPerformed(evt);
            }
        });

        btnBelow.setBackground(new java.awt.Color(0, 255, 0));
        btnBelow.setText("<");
        btnBelow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBelowActionPerformed(evt);
            }
        });

        btnAdd.setText("Add/Edit");
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 171, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(btnBelow)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnAt, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addGap(12, 12, 12)
                        .addComponent(btnAbove)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(txtValue, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(8, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnAt)
                    .addComponent(btnAbove)
                    .addComponent(txtValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBelow))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnAdd)
                .addContainerGap())
        );

        jScrollPane3.setViewportView(pnlSort);

        jLabel3.setText("Current columns:");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnDelete, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(15, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(9, 9, 9)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnDelete)
                        .addGap(22, 22, 22)
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 90, Short.MAX_VALUE)
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jScrollPane3))
                .addContainerGap())
        );

        btnOK.setText("OK");
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(23, 23, 23)
                        .addComponent(btnOK, GroupLayout.PREFERRED_SIZE, 122, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 122, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(14, 14, 14)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(15, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnOK)
                    .addComponent(btnCancel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the non-resizable dialog to the layout's preferred sizes.
        pack();
    }// </editor-fold>

    /**
     * Runs the ExitAction on the unseen button before disposing. doClick(0) fires it with no press
     * delay.
     */
    private void btnOKActionPerformed(ActionEvent evt) {
		mockButton.doClick(0);
		this.dispose();
	}

	/**
	 * The steps run in order. The starting gradient and column are read before anything can change
	 * them. The gradient then goes onto the recent list before that list is shown, so it appears
	 * first, and the current-colors list is filled from the same gradient.
	 */
	private void formWindowOpened(java.awt.event.WindowEvent evt) {
		// to allow for cancel and undo
		initialColors = gradientColorChooser.getGradientInfo();
		initialColumn = gradientColorChooser.getFieldInternalCode();
		// add the current gradient info to the recent colors
		AddToRecentColors(gradientColorChooser.getGradientInfo());
		// load the current colors ready
		loadCurrentColors(gradientColorChooser.getGradientInfo());
		loadRecentColors();		
	}
	
	/**
	 * This records only on a close through the window frame. OK and Cancel dispose without raising
	 * this event.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		// 	add new color change to recent colors
		AddToRecentColors(gradientColorChooser.getGradientInfo());
	}
	// Cancel returns gradientColorChooser to its initial state, set 
	// iD to initialColumn and fire the table for immediate effect
	private void btnCancelActionPerformed(ActionEvent evt) {
		// roll back all changes
		gradientColorChooser.setGradientInfo(initialColors);
		// iD is kept in step with the restored column code.
		gradientColorChooser.setFieldInternalCode(initialColumn);
		iD = initialColumn;
		topListModel.fireTableDataChanged();
		this.dispose();
	}
	
	// set the color of a button's background and its foreground
	private void btnAboveActionPerformed(ActionEvent evt) {
		// Reads the background after the modal chooser has closed. Only the Above field of
		// ptColors changes.
		setColor(btnAbove);
		ptColors.Above = btnAbove.getBackground();
	}
	
	/*
	 * if btnAt is pressed all button backgrounds will equal it
	 */
	private void btnAtActionPerformed(ActionEvent evt) {
		// setColor blocks until the color dialog closes. The other two buttons then copy the
		// resulting at-color, chosen or unchanged, and all three text colors follow it.
		setColor(btnAt);
		btnBelow.setBackground(btnAt.getBackground());
		btnAbove.setBackground(btnAt.getBackground());
		btnAt.setForeground(GradientInfo.AltColor(btnAt.getBackground()));
		btnAbove.setForeground(GradientInfo.AltColor(btnAt.getBackground()));
		btnBelow.setForeground(GradientInfo.AltColor(btnAt.getBackground()));
		// A chained assignment, so all three fields of ptColors get the same Color.
		this.ptColors.Below = 
			this.ptColors.At = 
				this.ptColors.Above = 
					btnAt.getBackground();
	}

	private void btnBelowActionPerformed(ActionEvent evt) {
		// Same pattern as Above, limited to the Below field.
		setColor(btnBelow);
		ptColors.Below = btnBelow.getBackground();
	}

	/**
	 * On Pressed this function will add to GradientColorChooser the 
	 * new color element. gradientInfo changes and will refresh.
	 */
    private void btnAddActionPerformed(ActionEvent evt) {
       // Builds the point from the three buttons' current backgrounds, not from ptColors, and
       // writes it under the typed key through the chooser. For example, text "12.5" gives key
       // 12.5, while "" or "abc" makes parseDouble throw, which shows the error and leaves the
       // gradient untouched.
       try {
            // Get the text from the textField and attempt to parse it to double
    		colorKey = Double.parseDouble(txtValue.getText());
   			ColorForPoint colors = new ColorForPoint();
    		colors.Below = btnBelow.getBackground();
    		colors.At = btnAt.getBackground();
    		colors.Above = btnAbove.getBackground();	
            // If we get here, we didn't throw the exception so it is a valid number
    		wasAddDone = true;
    	            GradientInfo gr = gradientColorChooser.getGradientInfo();
    		        gr.Add(colorKey, colors);
    		        gradientColorChooser.setGradientInfo(gr);
                    // Stored before loadCurrentColors, which uses them to find and scroll to the
                    // new row.
                    cKeyAdded = colorKey;
                    cPtAdded = colors;
    		        // put the info in the current colors
    		        loadCurrentColors(gr);
        }
        catch(NumberFormatException e) {
            // so in the event that its not a number pop down error message and return
            JOptionPane.showMessageDialog( this, "Data Invalid or Missing! Please enter a valid number in text box.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

	/**
	 * Removes colorKey, as set by the last selection or Add/Edit, and writes the gradient back. It
	 * then clears the key box, disables Delete again and refills the list. For example, selecting
	 * key 20, typing 30 and pressing Delete removes 20.
	 */
	private void btnDeleteActionPerformed(ActionEvent evt) {
		// nothing to delete if there are no current colors
		if (currentColorModel.getSize() == 0) {
			return;
		}
		GradientInfo gr = gradientColorChooser.getGradientInfo();
        gr.Remove(colorKey);
        gradientColorChooser.setGradientInfo(gr);
        txtValue.setText("");
        btnDelete.setEnabled(false);
		// indicator flag so valueChanged() does not execute when
		// it changes as a result of a remove()
        deletingCurrentColor = true;
        loadCurrentColors(gradientColorChooser.getGradientInfo());
	}

	// Variables declaration - do not modify
    private javax.swing.JButton btnAbove;
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnAt;
    private javax.swing.JButton btnBelow;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnDelete;
    private javax.swing.JButton btnOK;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    /**
     * Items are Map.Entry<Double, ColorForPoint> from currentColorModel.
     */
    private javax.swing.JList pnlCurrentColor;
    /**
     * Items are GradientInfo objects from recentColorModel.
     */
    private javax.swing.JList pnlRecentColor;
    /**
     * Items are column internal code strings. Pressing a row copies its code into the chooser.
     */
    private javax.swing.JList pnlSort;
    private javax.swing.JTextField txtValue;
    // End of variables declaration

}
