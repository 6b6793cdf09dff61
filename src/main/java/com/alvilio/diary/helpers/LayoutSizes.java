/*
 * Turns the display size into pixel sizes and RelativeLayout and LinearLayout parameters for the
 * diary screens, handed out through one lazily created instance. computeLayout must run before any
 * getter, because until then every field is 0 or null. Each call builds new params objects, so
 * views holding earlier ones keep the old sizes. Sizes cascade: the row height comes from the
 * screen width, the card from the list width, and the text area, avatar, badge and their children
 * from the card, so one input change flows through the whole chain. The numbers below assume a
 * 1080 x 1920 display.
 */
package com.alvilio.diary.helpers;

import android.graphics.Point;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tupe.my.baby.diary.R;

public class LayoutSizes {
    private static LayoutSizes instance = null;
    private int screenWidth;
    private int screenHeight;
    private int contentWidth;
    private int usableHeight;
    private int rowHeight;
    private LinearLayout.LayoutParams titleParams;
    private LinearLayout.LayoutParams dateParams;
    private LinearLayout.LayoutParams bodyParams;
    private LinearLayout.LayoutParams moodParams;
    private RelativeLayout.LayoutParams leftIconParams;
    private RelativeLayout.LayoutParams rightIconParams;
    private RelativeLayout.LayoutParams bottomCenterParams;
    private RelativeLayout.LayoutParams topCenterParams;
    private RelativeLayout.LayoutParams bottomLeftParams;
    private RelativeLayout.LayoutParams leftMiddleParams;
    private RelativeLayout.LayoutParams listParams;
    private RelativeLayout.LayoutParams cardParams;
    private RelativeLayout.LayoutParams centerParams;
    private RelativeLayout.LayoutParams textParams;
    private RelativeLayout.LayoutParams avatarParams;
    private RelativeLayout.LayoutParams badgeParams;
    private RelativeLayout.LayoutParams trailingParams;
    private RelativeLayout.LayoutParams bottomBarParams;
    private RelativeLayout.LayoutParams dividerParams;
    private RelativeLayout.LayoutParams squareParams;
    private RelativeLayout.LayoutParams photoParams;

    protected LayoutSizes() {

    }

    /**
     * Creates the instance on the first call; later calls return the same object, so the computed
     * sizes are shared by every screen.
     */
    public static LayoutSizes getInstance() {
        if(instance == null) {
            instance = new LayoutSizes();
        }
        return instance;
    }

    public RelativeLayout.LayoutParams getRightIconParams() { return rightIconParams; }

    public RelativeLayout.LayoutParams getLeftIconParams() {
        return leftIconParams;
    }

    public int getScreenWidth() { return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    public int getContentWidth() { return contentWidth; }

    public int getRowHeight() { return rowHeight; }

    public RelativeLayout.LayoutParams getBottomCenterParams() {
        return bottomCenterParams;
    }

    public RelativeLayout.LayoutParams getTopCenterParams() {
        return topCenterParams;
    }

    public RelativeLayout.LayoutParams getLeftMiddleParams() {
        return leftMiddleParams;
    }

    public RelativeLayout.LayoutParams getListParams() { return listParams; }

    public RelativeLayout.LayoutParams getCardParams() { return cardParams; }

    public RelativeLayout.LayoutParams getCenterParams() { return centerParams; }

    public RelativeLayout.LayoutParams getTextParams() { return textParams; }

    public RelativeLayout.LayoutParams getAvatarParams() { return avatarParams; }

    public LinearLayout.LayoutParams getTitleParams() { return titleParams; }

    public LinearLayout.LayoutParams getDateParams() { return dateParams; }

    public LinearLayout.LayoutParams getBodyParams() { return bodyParams; }

    public LinearLayout.LayoutParams getMoodParams() { return moodParams; }

    public RelativeLayout.LayoutParams getBadgeParams() { return badgeParams; }

    public RelativeLayout.LayoutParams getTrailingParams() { return trailingParams; }

    public RelativeLayout.LayoutParams getBottomBarParams() { return bottomBarParams; }

    public RelativeLayout.LayoutParams getDividerParams() { return dividerParams; }

    public RelativeLayout.LayoutParams getSquareParams() { return squareParams; }

    public RelativeLayout.LayoutParams getPhotoParams() { return photoParams; }

    public RelativeLayout.LayoutParams getBottomLeftParams() { return bottomLeftParams; }

    public void computeLayout(Display display) {
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // With 1080 x 1920: usableHeight = floor(1920 * 0.875) = 1680 and rowHeight = floor(1080 *
        // 0.167) = 180.
        usableHeight = (int)Math.floor(screenHeight * 0.875f);
        contentWidth = screenWidth;
        rowHeight = (int)Math.floor(contentWidth * 0.167f);

        // Side icons are squares of 60% of the row height, 108 px, centered vertically.
        leftIconParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(rowHeight * 0.6f),
                (int)Math.floor(rowHeight * 0.6f));
        leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        leftIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The margin is half the width left outside a 90% band: 1080 - floor(1080 * 0.9) = 108,
        // halved by integer division to 54 px.
        leftIconParams.setMargins((int)Math.floor((screenWidth - (int)Math.floor(screenWidth * 0.9f)) / 2), 0, 0, 0);

        rightIconParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(rowHeight * 0.6f),
                (int)Math.floor(rowHeight * 0.6f));
        rightIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rightIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The same 54 px inset, applied to the right edge.
        rightIconParams.setMargins(0, 0, (int)Math.floor((screenWidth - (int)Math.floor(screenWidth * 0.9f)) / 2), 0);

        // Bottom center icons
        bottomCenterParams = new RelativeLayout.LayoutParams(
                rowHeight,
                rowHeight);
        bottomCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bottomCenterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        // Top center icons
        topCenterParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                rowHeight);
        topCenterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        topCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        leftMiddleParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(rowHeight * 0.6f),
                (int)Math.floor(rowHeight * 0.6f));
        leftMiddleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        leftMiddleParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // The inset is a third of the icon width, floor(108 / 3) = 36 px.
        leftMiddleParams.setMargins((int)Math.floor(leftMiddleParams.width / 3.0f), 0, 0, 0);

        // Entry list
        listParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(contentWidth * 1.0f),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // ABOVE refers to the add button's id, so that view must be a sibling in the same
        // RelativeLayout for the list to end above it.
        listParams.addRule(RelativeLayout.ABOVE, R.id.entry_list_plus_add);
        // The top margin is 8% of screenHeight / 1.28: 1920 / 1.28 = 1500, which gives 120 px.
        listParams.setMargins(0, (int)Math.floor(screenHeight / 1.28f * 0.08f), 0, 0);

        // A small card with an entry preview
        cardParams = new RelativeLayout.LayoutParams(
                listParams.width,
                (int)Math.floor(listParams.width / 2.48f));
        // The text container inside the card, with avatar an text
        centerParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(cardParams.width * 0.93f),
                (int)Math.floor(cardParams.height * 0.835f));
        // The card is the list width at a 2.48:1 ratio, 1080 x 435; this centered container takes
        // 93% by 83.5% of it, 1004 x 363.
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The avatar placed to the left of text
        avatarParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(centerParams.width * 0.13f),
                (int)Math.floor(centerParams.width * 0.13f));
        // The avatar is a square of 13% of the container width, 130 px, with half its width, 65
        // px, as left margin.
        avatarParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        avatarParams.setMargins((int)Math.floor(avatarParams.width / 2.0f), 0, 0, 0);
        // The left bottom corner box in the text area
        bottomLeftParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(centerParams.width * 0.13f),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Shares the avatar column: 130 px wide, inset 65 px from the left and from the bottom.
        bottomLeftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        bottomLeftParams.setMargins((int)Math.floor(avatarParams.width / 2.0f), 0, 0, (int)Math.floor(avatarParams.width / 2.0f));
        // The text area with haeding, date, body preview
        textParams = new RelativeLayout.LayoutParams(
                centerParams.width - (avatarParams.width + (int)Math.floor(avatarParams.width / 2.0f) + (int)Math.floor(avatarParams.width / 3.0f) * 2),
                (int)Math.floor(centerParams.height * 0.85f));
        // The text area starts after the avatar, its margin and a third-avatar gap, 130 + 65 + 43
        // = 238 px. Its width, 1004 - (130 + 65 + 86) = 723 px, leaves another 43 px gap on the
        // right, and its height is 85% of the container, 308 px.
        textParams.setMargins(avatarParams.width + (int)Math.floor(avatarParams.width / 2.0f) + (int)Math.floor(avatarParams.width / 3.0f), 0, 0, 0);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // The title heading
        titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)Math.floor(textParams.height * 0.29f));
        // Title, date and body take 29%, 27% and 44% of the text height, 89, 83 and 135 px; floor
        // rounding leaves the total 1 px short of 308.
        dateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)Math.floor(textParams.height * 0.27f));
        bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)Math.floor(textParams.height * 0.44f));
        moodParams = new LinearLayout.LayoutParams(
                (int)Math.floor(bodyParams.height * 0.9f),
                (int)Math.floor(bodyParams.height * 0.9f));
        // The mood icon is 90% of the body height, 121 px, with 10% of it, 13 px, as right
        // spacing.
        moodParams.setMargins(0, 0, (int)Math.floor(bodyParams.height * 0.1f),0);
        // The badge
        badgeParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(avatarParams.width * 0.8f),
                (int)Math.floor(avatarParams.height * 0.8f));
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The badge is 80% of the avatar, 104 px, placed a quarter of its width, 26 px, from the
        // left and 5% of screenHeight / 1.28, 75 px, from the top.
        badgeParams.setMargins((int)Math.floor(badgeParams.width / 4.0f), (int)Math.floor(screenHeight / 1.28f * 0.05f), 0, 0);
        // The divider
        dividerParams = new RelativeLayout.LayoutParams(
                listParams.width - (badgeParams.width * 3),
                rowHeight);
        // The divider width is the list width minus three badge widths, 1080 - 312 = 768 px, and
        // it is one row high.
        dividerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The bottom bar
        bottomBarParams = new RelativeLayout.LayoutParams(
                listParams.width,
                dividerParams.height);
        // The bottom bar spans the list width at the divider height, 1080 x 180.
        bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Trailing icon
        trailingParams = new RelativeLayout.LayoutParams(
                bottomBarParams.height,
                bottomBarParams.height);
        // The trailing icon is a square of the bar height with a 10% right margin, 18 px.
        trailingParams.setMargins(0, 0, (int)Math.floor(trailingParams.width * 0.1f), 0);

        // Square container
        if (screenWidth < screenHeight) {
            squareParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
        } else {
            squareParams = new RelativeLayout.LayoutParams(screenHeight, screenHeight);
        }
        squareParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        photoParams = new RelativeLayout.LayoutParams(
                (int)Math.floor(badgeParams.width * 1.5f),
                (int)Math.floor(badgeParams.width * 1.5f));
        photoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The photo thumbnail is 1.5 badge widths, 156 px, inset a quarter of that, 39 px, from
        // the left.
        photoParams.setMargins((int)Math.floor(photoParams.width / 4.0f), 0, 0, 0);
    }
}
