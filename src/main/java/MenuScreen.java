/*
 * Runs a paged menu overlay on top of the BoxingCanvas singleton: open saves the canvas's soft
 * keys and wrapped text and shows page 0, handleKey routes input by page, update advances fades
 * and text scrolling each frame, and paint draws the current page or a modal dialog. Pages form a
 * tree through the parent column of menuTable, which setPage reads for soft keys and text and
 * goBack climbs. While inDialog is set, paint and handleKey work on the dialog and not the page.
 * Scene changes are deferred: a confirmed dialog stores pendingScene and starts a fade, and update
 * closes the menu and switches scene once the fade ends.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
  /**
   * Soft keys and text of the screen under the menu, captured by open and put back by close; -1
   * means nothing is held.
   */
  private int savedLeftSoftKeys = -1;
  private int savedRightSoftKeys = -1;
  private int savedLineCount = -1;
  /**
   * Buffer for the caller's wrapped text lines, allocated once in the constructor and filled by
   * open.
   */
  private char[][] savedLines;
  /**
   * String id of the text last wrapped on the canvas, drawn by dialogs and scroll pages; setPage
   * changes it only for rows whose text column is not -1.
   */
  private int textId;
  /**
   * A value of 0 or more means a scene switch is waiting for the fade started in handleDialogKey;
   * setPage clears both pending fields to -1.
   */
  private int pendingScene = -1;
  private int pendingStage = -1;

  /**
   * Set to true by open and to false by close.
   */
  public boolean running = false;
  /**
   * Current page number, used both as the menuTable row and as the case in paint and handleKey.
   */
  private int screen;
  /**
   * Index into the current page's list; setPage resets it to 0 and moveCursor keeps it in the
   * range 0 to count-1.
   */
  private int cursor;
  // Each page row: parent page, index in the parent list, title id, left and right soft keys, text id (-1 for none).
  private int[][] menuTable;
  /**
   * String ids of the list entries; the key handlers switch on these ids, not on positions, so an
   * entry can move without breaking its action.
   */
  private int[] mainItems;
  private int[] optionItems;
  private int[] helpItems;
  // Scroll offset of the text box, in 1/256 pixel units.
  private int scrollPos;
  private boolean inDialog;
  private int dialogTitle;
  /**
   * Language index at open, compared in close to decide whether the saved text is still valid.
   */
  private int savedLocale;
  private int[] languageIds;
  /**
   * Set to -8, 0 or 8 by setScrollDirection and added per unit of elapsed time to scrollPos, so 40
   * units at speed 8 add 320, which is 1.25 pixels.
   */
  private int scrollSpeed;
  /**
   * 0 leaves item 6 out of mainItems; 1 also lets keyAction 16 on page 2 launch moreGamesUrl.
   */
  private int moreGamesMode;
  private String moreGamesUrl;
  /**
   * Chosen by setMenuVariant and read by handleMenuKey to pick which dialog text items 1 and 2
   * show; the constructor sets it to -1.
   */
  private int menuMode;
  private String versionText;

  /**
   * Mode 1 with a non-empty URL gives page 2 a left soft key and sets its right key and text to
   * the link variant. Mode 1 with an empty or null URL falls through to mode 2 on purpose.
   * Any other mode only sets moreGamesMode to 0 and leaves page 2 as it was.
   */
  public void setMoreGames(int mode, String url, String version) {
    // The URL and version are stored for every mode, including mode 0.
    this.versionText = version;
    this.moreGamesUrl = url;
    switch (mode) {
      case 1:
        if (this.moreGamesUrl != null && this.moreGamesUrl.length() > 0) {
          this.moreGamesMode = 1;
          this.menuTable[2][3] = 16;
          this.menuTable[2][4] = 32;
          this.menuTable[2][5] = 26;
          break;
        }
      case 2:
        this.moreGamesMode = 2;
        this.menuTable[2][3] = -1;
        this.menuTable[2][4] = 8;
        this.menuTable[2][5] = 138;
        break;
      default:
        this.moreGamesMode = 0;
        break;
    }
  }

  /**
   * menuTable rows are indexed by page number, which is the same number as screen. Row 2 is
   * written last because setMoreGames later overwrites its soft keys and text. Rows 5 to 8 are the
   * sub-pages of page 3 and row 9 is the sub-page of page 1.
   */
  private void initTables() {
    // Ten pages of six columns each, numbered 0 to 9.
    this.menuTable = new int[10][];
    for (byte row = 0; row < this.menuTable.length; row++) {
      this.menuTable[row] = new int[6];
    }
    // Page 0 is the root: its parent is -1, so goBack does nothing there and handleKey closes the
    // menu on keyAction 8 instead.
    this.menuTable[0][0] = -1;
    this.menuTable[0][1] = -1;
    this.menuTable[0][2] = 117;
    this.menuTable[0][3] = 4;
    this.menuTable[0][4] = 8;
    this.menuTable[0][5] = -1;
    this.menuTable[1][0] = 0;
    // These parent-index values are overwritten by buildMenuVariantB below.
    this.menuTable[1][1] = 3;
    this.menuTable[1][2] = 3;
    this.menuTable[1][3] = 4;
    this.menuTable[1][4] = 8;
    this.menuTable[1][5] = -1;
    this.menuTable[3][0] = 0;
    this.menuTable[3][1] = 4;
    this.menuTable[3][2] = 4;
    this.menuTable[3][3] = 4;
    this.menuTable[3][4] = 8;
    this.menuTable[3][5] = -1;
    this.menuTable[4][0] = 0;
    this.menuTable[4][1] = 5;
    this.menuTable[4][2] = 5;
    this.menuTable[4][3] = -1;
    this.menuTable[4][4] = 8;
    this.menuTable[4][5] = 0;
    this.menuTable[2][0] = 0;
    this.menuTable[2][1] = 6;
    this.menuTable[2][2] = 6;
    this.menuTable[2][3] = -1;
    this.menuTable[2][4] = 8;
    this.menuTable[2][5] = 138;
    this.menuTable[5][0] = 3;
    this.menuTable[5][1] = 0;
    this.menuTable[5][2] = 145;
    this.menuTable[5][3] = -1;
    this.menuTable[5][4] = 8;
    this.menuTable[5][5] = 149;
    this.menuTable[6][0] = 3;
    this.menuTable[6][1] = 1;
    this.menuTable[6][2] = 146;
    this.menuTable[6][3] = -1;
    this.menuTable[6][4] = 8;
    this.menuTable[6][5] = 150;
    this.menuTable[7][0] = 3;
    this.menuTable[7][1] = 2;
    this.menuTable[7][2] = 147;
    this.menuTable[7][3] = -1;
    this.menuTable[7][4] = 8;
    this.menuTable[7][5] = 151;
    this.menuTable[8][0] = 3;
    this.menuTable[8][1] = 3;
    this.menuTable[8][2] = 148;
    this.menuTable[8][3] = -1;
    this.menuTable[8][4] = 8;
    this.menuTable[8][5] = 152;
    this.menuTable[9][0] = 1;
    this.menuTable[9][1] = 2;
    this.menuTable[9][2] = 158;
    this.menuTable[9][3] = 4;
    this.menuTable[9][4] = 8;
    this.menuTable[9][5] = -1;
    // The constructor sets moreGamesMode to 0 before calling this, so the first list built has
    // seven entries and no item 6.
    buildMenuVariantB();
    // The options list starts without the language entry until initOptions(true) is called.
    initOptions(false);
    // The first four ids open pages 5 to 8, 16 opens a confirm dialog and 8 goes back, as
    // handleHelpKey shows.
    this.helpItems = new int[6];
    this.helpItems[0] = 145;
    this.helpItems[1] = 146;
    this.helpItems[2] = 147;
    this.helpItems[3] = 148;
    this.helpItems[4] = 16;
    this.helpItems[5] = 8;
    // Five languages, so the cursor on page 9 runs from 0 to 4.
    this.languageIds = new int[5];
    this.languageIds[0] = 153;
    this.languageIds[1] = 154;
    this.languageIds[2] = 155;
    this.languageIds[3] = 156;
    this.languageIds[4] = 157;
  }

  /**
   * The extended list puts 158, the language page, in the third slot and moves 8 to the end,
   * giving {14, 15, 158, 8} against {14, 15, 8}.
   */
  public void initOptions(boolean extended) {
    byte count = 3;
    if (extended)
      count = 4;
    this.optionItems = new int[count];
    this.optionItems[0] = 14;
    this.optionItems[1] = 15;
    this.optionItems[2] = 8;
    if (extended) {
      this.optionItems[2] = 158;
      this.optionItems[3] = 8;
    }
  }

  /**
   * moreGamesMode is read while the list is rebuilt, so setMoreGames must run before this for the
   * item 6 entry to appear or vanish.
   */
  public void setMenuVariant(int mode) {
    switch (mode) {
      case 6:
        this.menuMode = 6;
        buildMenuVariantA();
        break;
      case 7:
        this.menuMode = 7;
        buildMenuVariantB();
        break;
      // Any mode other than 6 or 7 gives menuMode 0 with the variant B list.
      default:
        this.menuMode = 0;
        buildMenuVariantB();
        break;
    }
  }

  /**
   * Variant A has no item 2. The parent-index column of pages 1, 3, 4 and 2 is shifted down by one
   * so each still matches its position in mainItems. Item 6 (page 2) is present only when
   * moreGamesMode is non-zero, which is why the array is one longer then.
   */
  private void buildMenuVariantA() {
    byte count = 7;
    if (this.moreGamesMode == 0)
      count = 6;
    this.mainItems = new int[count];
    this.mainItems[0] = 9;
    this.mainItems[1] = 1;
    this.mainItems[2] = 3;
    this.mainItems[3] = 4;
    this.mainItems[4] = 5;
    // With moreGamesMode 0 the list is {9, 1, 3, 4, 5, 7}; otherwise 6 goes into slot 5 and 7 into
    // slot 6, giving {9, 1, 3, 4, 5, 6, 7}.
    this.mainItems[5] = 7;
    if (this.moreGamesMode != 0) {
      this.mainItems[5] = 6;
      this.mainItems[6] = 7;
    }
    // Each value equals the position of the page's item in mainItems: item 3 sits at index 2, so
    // page 1 gets 2.
    this.menuTable[1][1] = 2;
    this.menuTable[3][1] = 3;
    this.menuTable[4][1] = 4;
    this.menuTable[2][1] = 5;
  }

  /**
   * Variant B keeps item 2 after item 1, so items 3 to 6 each sit one slot later than in variant A
   * and the parent indices run from 3 to 6.
   */
  private void buildMenuVariantB() {
    byte count = 8;
    if (this.moreGamesMode == 0)
      count = 7;
    this.mainItems = new int[count];
    this.mainItems[0] = 9;
    this.mainItems[1] = 1;
    this.mainItems[2] = 2;
    this.mainItems[3] = 3;
    this.mainItems[4] = 4;
    this.mainItems[5] = 5;
    this.mainItems[6] = 7;
    // Item 6 pushes 7 to the last slot, as in variant A.
    if (this.moreGamesMode != 0) {
      this.mainItems[6] = 6;
      this.mainItems[7] = 7;
    }
    this.menuTable[1][1] = 3;
    this.menuTable[3][1] = 4;
    this.menuTable[4][1] = 5;
    this.menuTable[2][1] = 6;
  }

  /**
   * Saves soft keys, the wrapped text lines and their count, and the language index, so close()
   * can restore the caller's screen. savedLines is 248 x 85 and must be large enough for the
   * copy.
   */
  public void open() {
    this.running = true;
    this.inDialog = false;
    this.savedLeftSoftKeys = BoxingCanvas.getInstance().leftSoftKeyMask;
    this.savedRightSoftKeys = BoxingCanvas.getInstance().rightSoftKeyMask;
    this.savedLineCount = BoxingCanvas.getInstance().wordWrappedLineCount;
    this.savedLocale = BoxingCanvas.getInstance().gameSettings.localeIndex;
    BoxingCanvas.getInstance().copyWrappedLinesTo(this.savedLines);
    // setPage(0) sets page 0's soft keys, which is why the caller's keys were saved first.
    setPage(0);
  }

  /**
   * savedLineCount is reset to 0 and not to -1, unlike the soft-key fields.
   */
  private final void close() {
    this.running = false;
    // Effects are stopped before the caller's soft keys and text come back.
    BoxingCanvas.sprites.stopEffects();
    BoxingCanvas.getInstance().setSoftKeys(this.savedLeftSoftKeys, this.savedRightSoftKeys);
    // The saved text is only valid while the language is unchanged.
    if (this.savedLocale == BoxingCanvas.getInstance().gameSettings.localeIndex)
      BoxingCanvas.getInstance().setWrappedLines(this.savedLines, this.savedLineCount);
    this.savedLineCount = 0;
    this.savedLeftSoftKeys = -1;
    this.savedRightSoftKeys = -1;
  }

  /**
   * Runs once per frame: when a fade completes it is reversed, and a pending scene switch
   * (pendingScene >= 0) closes the menu first so soft keys and saved text are restored before the
   * new scene starts.
   */
  public void update(long elapsed) {
    if (BoxingCanvas.getInstance().isFadeFinished()) {
      BoxingCanvas.getInstance().reverseFade();
      if (this.pendingScene >= 0) {
        close();
        if (this.pendingStage >= 0) {
          BoxingCanvas.getInstance().switchScene(this.pendingScene, this.pendingStage);
        } else {
          BoxingCanvas.getInstance().switchScene(this.pendingScene, -1);
        }
      }
    }
    BoxingCanvas.sprites.updateEffects(elapsed);
    if (this.scrollSpeed != 0) {
      // Page 2 fills the screen, so its view is the screen height less 50 px of panel and arrows.
      int visibleHeight = this.screen == 2 ? BoxingCanvas.getInstance().getHeight() - 50 : 110;
      byte minScroll = 0;
      // Each wrapped line is 10 px tall, the same line height paintScrollDialog uses.
      int textHeight = BoxingCanvas.getInstance().wordWrappedLineCount * 10;
      // Text shorter than the view cannot scroll, so the speed is cleared and the position
      // left as is.
      if (textHeight < visibleHeight) {
        this.scrollSpeed = 0;
        return;
      }
      // scrollPos is kept in 1/256 px, so slow speeds still build up over frames.
      this.scrollPos = (int)(this.scrollPos + this.scrollSpeed * elapsed);
      if (this.scrollPos < minScroll)
        this.scrollPos = minScroll;
      // The shift binds after the subtraction, so the limit is (textHeight - visibleHeight) << 8:
      // 30 lines give 300 px, and with a 110 px view the limit is 190 << 8 = 48640.
      if (this.scrollPos > minScroll + textHeight - visibleHeight << 8)
        this.scrollPos = minScroll + textHeight - visibleHeight << 8;
    }
  }

  public void paint(Graphics graphics) {
    // Nothing is drawn while fading toward a pending scene, so the menu does not flash back before
    // the switch.
    if (BoxingCanvas.getInstance().mPaintFade && this.pendingScene >= 0)
      return;
    // A dialog replaces the whole page, and the page's soft keys are not painted under it.
    if (this.inDialog) {
      BoxingCanvas.getInstance().drawDialog(graphics, (char)0, 120, this.dialogTitle, null, -1, this.textId);
      return;
    }
    switch (this.screen) {
      case 0:
        paintMenu(graphics);
        break;
      case 1:
        paintOptionsList(graphics);
        break;
      case 3:
        paintHelpList(graphics);
        break;
      case 9:
        paintLanguageList(graphics);
        break;
      case 2:
        // Page 2 uses the whole canvas; pages 4 to 8 use a fixed 135 x 160 panel.
        paintScrollDialog(graphics, this.menuTable[this.screen][2], BoxingCanvas.getInstance().getWidth(), BoxingCanvas.getInstance().getHeight());
        break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        paintScrollDialog(graphics, this.menuTable[this.screen][2], 135, 160);
        break;
    }
    BoxingCanvas.getInstance().paintSoftKeys(graphics);
    // The version text is drawn only on page 4, at the bottom left.
    if (this.versionText != null && this.screen == 4)
      BoxingCanvas.getInstance().fontLarge.drawString(graphics, new StringBuffer().append("v").append(this.versionText).toString(), 1, BoxingCanvas.getInstance().getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
  }

  private void paintHelpList(Graphics graphics) {
    BoxingCanvas.getInstance().drawDialog(graphics, (char)3, 120, this.menuTable[this.screen][2], this.helpItems, this.cursor, -1);
  }

  private void paintLanguageList(Graphics graphics) {
    // Each list painter returns without drawing if a needed input is null.
    if (graphics == null)
      return;
    if (this.menuTable == null)
      return;
    if (this.languageIds == null)
      return;
    BoxingCanvas.getInstance().drawDialog(graphics, (char)3, 120, this.menuTable[this.screen][2], this.languageIds, this.cursor, -1);
  }

  private void paintMenu(Graphics graphics) {
    if (graphics == null)
      return;
    if (this.menuTable == null)
      return;
    if (this.mainItems == null)
      return;
    BoxingCanvas.getInstance().drawDialog(graphics, (char)3, 120, this.menuTable[this.screen][2], this.mainItems, this.cursor, -1);
  }

  private void paintOptionsList(Graphics graphics) {
    // Sound and vibration entries get ": " plus string 17 when the setting is true or 18 when
    // false; other entries show only their own string.
    String[] labels = new String[this.optionItems.length];
    for (byte idx = 0; idx < this.optionItems.length; idx++) {
      String value = new String();
      if (this.optionItems[idx] == 14) {
        if (BoxingCanvas.getInstance().gameSettings.soundEnabled) {
          value = new StringBuffer().append(value).append(BoxingCanvas.getInstance().getString(17)).toString();
        } else {
          value = new StringBuffer().append(value).append(BoxingCanvas.getInstance().getString(18)).toString();
        }
      } else if (this.optionItems[idx] == 15) {
        if (BoxingCanvas.getInstance().gameSettings.vibrationEnabled) {
          value = new StringBuffer().append(value).append(BoxingCanvas.getInstance().getString(17)).toString();
        } else {
          value = new StringBuffer().append(value).append(BoxingCanvas.getInstance().getString(18)).toString();
        }
      }
      if (value.length() > 0) {
        labels[idx] = new StringBuffer().append(BoxingCanvas.getInstance().getString(this.optionItems[idx])).append(": ").append(value).toString();
      } else {
        labels[idx] = BoxingCanvas.getInstance().getString(this.optionItems[idx]);
      }
    }
    // Title id 3 is passed directly and matches page 1's title column.
    BoxingCanvas.getInstance().drawDialogLines(graphics, (char)3, 120, 3, labels, this.cursor, -1);
  }

  /**
   * Worked example on a 176 x 208 canvas with a 135 x 160 panel: the panel is at (21, 24), the
   * inner box is 125 x 132 at (26, 44), and the text view is 123 x 110 at (27, 55).
   */
  private void paintScrollDialog(Graphics graphics, int titleId, int width, int height) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int centerX = BoxingCanvas.getInstance().getWidth() >> 1;
    int centerY = BoxingCanvas.getInstance().getHeight() >> 1;
    int panelX = centerX - (width >> 1);
    int panelY = centerY - (height >> 1);
    width -= 10;
    height -= 28;
    int boxY = panelY + 20;
    int boxX = centerX - (width >> 1);
    int viewWidth = width - 2;
    int viewHeight = height - 20 - 2;
    int viewY = boxY + 10 + 1;
    int viewX = boxX + 1;
    BoxingCanvas.getInstance().drawPanel(graphics, (char)3, panelX, panelY, width + 10, height + 28, titleId);
    // Text is clipped to the view between the arrow bars, and the caller's clip is restored before
    // the frame and arrows are drawn.
    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    // The text is moved up by scrollPos >> 8 whole pixels and wrapped 12 px narrower than the box.
    BoxingCanvas.getInstance().drawWrappedTextAt(graphics, this.textId, BoxingCanvas.getInstance().fontLarge, width - 12, 10, centerX, viewY + 1 - (this.scrollPos >> 8), Graphics.TOP | Graphics.HCENTER);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    graphics.setColor(10420226);
    graphics.drawRect(boxX, boxY, width, height);
    int arrowHeight = 10;
    int textHeight = 10 * BoxingCanvas.getInstance().wordWrappedLineCount;
    // Scroll arrows are only shown when the text does not fit.
    if (textHeight > viewHeight) {
      // The top bar swaps its frame and fill colours while scrolling up and not yet at the top;
      // sprite 31 marks active scrolling, 32 means more text above, and at the top no sprite is
      // drawn.
      if (this.scrollSpeed < 0 && this.scrollPos > 0) {
        graphics.setColor(16716800);
      } else {
        graphics.setColor(10420226);
      }
      graphics.drawRect(boxX, boxY, width, arrowHeight);
      if (this.scrollSpeed < 0 && this.scrollPos > 0) {
        graphics.setColor(10420226);
      } else {
        graphics.setColor(16716800);
      }
      graphics.fillRect(boxX + 1, boxY + 1, width - 1, arrowHeight - 1);
      if (this.scrollSpeed < 0 && this.scrollPos > 0) {
        BoxingCanvas.sprites.drawFrame(graphics, 31, 0, centerX, boxY + (arrowHeight >> 1));
      } else if (this.scrollPos > 0) {
        BoxingCanvas.sprites.drawFrame(graphics, 32, 0, centerX, boxY + (arrowHeight >> 1));
      }
      // The bottom bar works the same way against the same limit as update: sprite 28 while
      // scrolling down, 29 when more text lies below.
      if (this.scrollSpeed > 0 && this.scrollPos < textHeight - viewHeight << 8) {
        graphics.setColor(16716800);
      } else {
        graphics.setColor(10420226);
      }
      graphics.drawRect(boxX, boxY + height - arrowHeight, width, arrowHeight);
      if (this.scrollSpeed > 0 && this.scrollPos < textHeight - viewHeight << 8) {
        graphics.setColor(10420226);
      } else {
        graphics.setColor(16716800);
      }
      graphics.fillRect(boxX + 1, boxY + height - arrowHeight + 1, width - 1, arrowHeight - 1);
      if (this.scrollSpeed > 0 && this.scrollPos < textHeight - viewHeight << 8) {
        BoxingCanvas.sprites.drawFrame(graphics, 28, 0, centerX, boxY + height - (arrowHeight >> 1));
      } else if (this.scrollPos < textHeight - viewHeight << 8) {
        BoxingCanvas.sprites.drawFrame(graphics, 29, 0, centerX, boxY + height - (arrowHeight >> 1));
      }
    }
  }

  /**
   * Key input is ignored during a fade. keyAction 8 means back on list pages. Other keys move the
   * cursor unless keyAction is 4 or bits 0x1020 are set, which select. The bit masks match those in
   * moveCursor and setScrollDirection.
   */
  public void handleKey(int keyState, int keyAction) {
    if (BoxingCanvas.getInstance().mPaintFade)
      return;
    if (this.inDialog) {
      handleDialogKey(keyState, keyAction);
      return;
    }
    switch (this.screen) {
      case 0:
        if (keyAction == 8) {
          close();
        } else if (keyAction != 4 && (keyState & 0x1020) == 0) {
          moveCursor(keyState, this.mainItems.length);
        } else {
          handleMenuKey();
        }
        // Pages 0 and 9 clear the canvas key state after each key; the other pages leave it to
        // their handlers.
        BoxingCanvas.getInstance().resetKeyAction();
        BoxingCanvas.getInstance().resetKeyState();
        break;
      case 1:
        if (keyAction == 8) {
          // Settings are saved before leaving the options page with back.
          BoxingCanvas.getInstance().gameSettings.save();
          goBack();
        } else if (keyAction != 4 && (keyState & 0x1020) == 0) {
          moveCursor(keyState, this.optionItems.length);
        } else {
          handleOptionKey(keyState, keyAction);
        }
        break;
      case 3:
        if (keyAction == 8) {
          goBack();
        } else if (keyAction != 4 && (keyState & 0x1020) == 0) {
          moveCursor(keyState, this.helpItems.length);
        } else {
          handleHelpKey();
        }
        break;
      case 9:
        if (keyAction == 8) {
          goBack();
        } else if (keyAction != 4 && (keyState & 0x1020) == 0) {
          moveCursor(keyState, this.languageIds.length);
        } else {
          // On the language page the cursor index is passed straight to changeLocale, so the order of
          // languageIds must follow the order of the locales.
          BoxingCanvas.getInstance().changeLocale(this.cursor);
          goBack();
        }
        BoxingCanvas.getInstance().resetKeyAction();
        BoxingCanvas.getInstance().resetKeyState();
        break;
      case 2:
        // Leaving page 2 also clears the static custom-URL flag on the canvas.
        if (keyAction == 1024 || keyAction == 8 || keyAction == 32) {
          goBack();
          BoxingCanvas.MoreGames_isCustomURL = false;
        } else if (this.moreGamesMode == 1 && keyAction == 16) {
          BoxingCanvas.getInstance().launchUrl(this.moreGamesUrl);
        } else {
          setScrollDirection(keyState);
        }
        break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        // Sub-pages return to their parent on back or on the select bits as well.
        if ((keyState & 0x1000) > 0 || (keyState & 0x20) > 0 || keyAction == 1024 || keyAction == 8) {
          goBack();
        } else {
          setScrollDirection(keyState);
        }
        break;
    }
  }

  /**
   * Only keyAction 16 confirms. A pending scene set here is acted on by update once startFadeIn has
   * finished. Dismissing the dialog restores the current page's soft keys, which showDialog
   * replaced.
   */
  private void handleDialogKey(int keyState, int keyAction) {
    if (keyAction == 16) {
      if (this.screen == 0) {
        // The action depends on the item under the cursor, which is still where it was when
        // showDialog opened the dialog.
        switch (this.mainItems[this.cursor]) {
          case 1:
            this.inDialog = false;
            this.pendingScene = 0;
            this.pendingStage = 7;
            BoxingCanvas.getInstance().startFadeIn(0, 8, 96);
            break;
          case 2:
            this.inDialog = false;
            this.pendingStage = -1;
            this.pendingScene = 6;
            BoxingCanvas.getInstance().startFadeIn(0, 8, 96);
            break;
          case 7:
            this.inDialog = false;
            // Item 7 exits the game directly, with no fade or scene switch.
            BoxingCanvas.getInstance().exitGame();
            break;
        }
      } else if (this.screen == 3 && this.helpItems[this.cursor] == 16) {
        this.inDialog = false;
        this.pendingStage = -1;
        this.pendingScene = 7;
        BoxingCanvas.getInstance().startFadeIn(0, 8, 96);
      }
    } else if (keyAction == 32 || keyAction == 8) {
      this.inDialog = false;
      // Soft keys come from the current row because showDialog replaced them.
      BoxingCanvas.getInstance().setSoftKeys(this.menuTable[this.screen][3], this.menuTable[this.screen][4]);
    }
    BoxingCanvas.getInstance().resetKeyAction();
    BoxingCanvas.getInstance().resetKeyState();
  }

  private void moveCursor(int keyState, int count) {
    if ((keyState & 0x2004) > 0) {
      // Adding count - 1 before the modulo wraps backwards without going negative: cursor 0 with 7
      // items becomes 6.
      this.cursor = (this.cursor + count - 1) % count;
      // 8196 is 0x2004 and 16640 is 0x4100, so each branch clears the bits it tested and the move
      // is not repeated.
      BoxingCanvas.getInstance().clearKeyFlags(8196);
    } else if ((keyState & 0x4100) > 0) {
      this.cursor++;
      this.cursor %= count;
      BoxingCanvas.getInstance().clearKeyFlags(16640);
    }
  }

  private void setScrollDirection(int keyState) {
    if ((keyState & 0x2004) > 0) {
      this.scrollSpeed = -8;
    } else if ((keyState & 0x4100) > 0) {
      this.scrollSpeed = 8;
    } else {
      // Any key without a scroll bit stops scrolling.
      this.scrollSpeed = 0;
    }
  }

  private void handleHelpKey() {
    switch (this.helpItems[this.cursor]) {
      // Pages 5 to 8 have page 3 as parent, so back returns to this list.
      case 145:
        setPage(5);
        break;
      case 146:
        setPage(6);
        break;
      case 147:
        setPage(7);
        break;
      case 148:
        setPage(8);
        break;
      case 16:
        // Confirming this dialog makes handleDialogKey switch to scene 7.
        showDialog(100, 110);
        break;
      case 8:
        goBack();
        break;
    }
  }

  private void handleMenuKey() {
    // Items 3, 4, 5 and 6 open pages 1, 3, 4 and 2; items 1, 2 and 7 open dialogs that
    // handleDialogKey acts on; item 9 closes the menu.
    switch (this.mainItems[this.cursor]) {
      case 1:
        switch (this.menuMode) {
          case 0:
            showDialog(100, 27);
            break;
          case 7:
            showDialog(100, 111);
            break;
          case 6:
            showDialog(100, 109);
            break;
        }
        break;
      case 2:
        showDialog(100, 27);
        switch (this.menuMode) {
          case 0:
            showDialog(100, 27);
            break;
          case 7:
            showDialog(100, 111);
            break;
        }
        break;
      case 3:
        setPage(1);
        break;
      case 4:
        setPage(3);
        break;
      case 5:
        setPage(4);
        break;
      case 6:
        setPage(2);
        break;
      case 7:
        showDialog(-1, 25);
        break;
      case 9:
        close();
        break;
      case 10:
        break;
    }
  }

  private void handleOptionKey(int keyState, int keyAction) {
    // Only the select inputs act here; cursor moves were handled in handleKey.
    if ((keyState & 0x1000) > 0 || (keyState & 0x20) > 0 || keyAction == 4) {
      if (this.optionItems[this.cursor] == 14) {
        BoxingCanvas.getInstance().gameSettings.soundEnabled = !BoxingCanvas.getInstance().gameSettings.soundEnabled;
        // The canvas sound state follows the setting, and sound 1103 plays only when sound is
        // turned on.
        BoxingCanvas.soundManager.setEnabled(BoxingCanvas.getInstance().gameSettings.soundEnabled);
        if (BoxingCanvas.getInstance().gameSettings.soundEnabled)
          BoxingCanvas.soundManager.startSound(1103);
      } else if (this.optionItems[this.cursor] == 15) {
        BoxingCanvas.getInstance().gameSettings.vibrationEnabled = !BoxingCanvas.getInstance().gameSettings.vibrationEnabled;
        if (BoxingCanvas.getInstance().gameSettings.vibrationEnabled)
          BoxingCanvas.getInstance().vibrate();
      } else if (this.optionItems[this.cursor] == 158) {
        BoxingCanvas.getInstance().gameSettings.save();
        setPage(9);
        // The cursor is set after setPage, because setPage resets it to 0; this places it on the
        // current language.
        this.cursor = BoxingCanvas.getInstance().gameSettings.localeIndex;
      } else if (this.optionItems[this.cursor] == 8) {
        BoxingCanvas.getInstance().gameSettings.save();
        goBack();
      }
      // 4128 is 0x1020, the select bits tested above.
      BoxingCanvas.getInstance().clearKeyFlags(4128);
      BoxingCanvas.getInstance().resetKeyAction();
    }
  }

  private void showDialog(int title, int text) {
    this.inDialog = true;
    this.dialogTitle = title;
    this.textId = text;
    BoxingCanvas.getInstance().setSoftKeys(16, 32);
    // Dialog text is wrapped at 116 px, and page text at 123 px in setPage.
    BoxingCanvas.getInstance().wrapStringIndex(text, BoxingCanvas.getInstance().fontLarge, 116);
  }

  private void setPage(int page) {
    BoxingCanvas.sprites.stopEffects();
    this.scrollPos = 0;
    this.scrollSpeed = 0;
    this.cursor = 0;
    this.screen = page;
    this.pendingScene = -1;
    this.pendingStage = -1;
    // Rows with -1 as a soft key are passed to setSoftKeys unchanged.
    BoxingCanvas.getInstance().setSoftKeys(this.menuTable[this.screen][3], this.menuTable[this.screen][4]);
    // Rows whose text column is -1 keep the previous textId and wrapped lines.
    if (this.menuTable[this.screen][5] >= 0) {
      this.textId = this.menuTable[this.screen][5];
      BoxingCanvas.getInstance().wrapStringIndex(this.menuTable[this.screen][5], BoxingCanvas.getInstance().fontLarge, 123);
    }
    // Key state is cleared so the key that opened the page does not also act on it.
    BoxingCanvas.getInstance().resetKeyState();
    BoxingCanvas.getInstance().resetKeyAction();
  }

  private void goBack() {
    // Page 0's parent is -1, so calling this there leaves the page unchanged.
    int parent = this.menuTable[this.screen][0];
    if (parent >= 0)
      setPage(parent);
  }

  public MenuScreen() {
    this.dialogTitle = -1;
    this.textId = -1;
    this.menuMode = -1;
    // The 248 x 85 buffer exists before open copies the caller's lines into it.
    this.savedLines = new char[248][85];
    this.moreGamesMode = 0;
    this.moreGamesUrl = null;
    // initTables runs last because buildMenuVariantB reads moreGamesMode, which was just set to 0.
    initTables();
  }

}
