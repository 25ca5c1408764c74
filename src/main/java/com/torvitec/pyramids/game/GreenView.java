/*
 * Draws a string of digit and colon characters as drawable images in equal side-by-side slots,
 * over a rounded black panel on a coloured background. The constructor loads one image per digit
 * by the resource names digits_0 to digits_9, plus a colon image. In the layout editor every slot
 * gets the digits_8 image and the text is 88:88. onMeasure and onDraw both size everything from
 * the first digit's intrinsic size, with room for five slots. setText stores the text and
 * invalidates, so onDraw runs again with it.
 */
package com.torvitec.pyramids.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torvitec.pyramids.R;
import com.zenberel.utils.DIPConvertor;

import java.util.Locale;

public class GreenView extends View {

    private static final int MARGIN_OUTER = DIPConvertor.dptopx( 2 );
    private static final int MARGIN_INNER = DIPConvertor.dptopx( 2 );
    /**
     * Indexed by digit value, so onDraw finds a character's image by subtracting '0'.
     */
    private Drawable[] digits = new Drawable[10];
    private Drawable colon;
    /**
     * Null until setText is called; onDraw then draws only the panel.
     */
    private String text;
    private Paint blackPaint;

    public GreenView( Context context, AttributeSet attributeSet ) {
        super( context, attributeSet );
        if ( isInEditMode() ) {
            this.setText( "88:88" );
            for ( int i = 0; i < 10; i++ ) {
                this.digits[i] = this.getResources().getDrawable( R.drawable.digits_8 );
            }
        } else {
            for ( int i = 0; i < 10; i++ ) {
                int globalID = this.getResources()
                                   .getIdentifier(
                                       String.format( Locale.US, "digits_%d", i ),
                                       "drawable",
                                       getContext().getPackageName() );
                this.digits[i] = this.getResources().getDrawable( globalID );
            }

        }
        this.colon = this.getResources().getDrawable( R.drawable.digits_colon );
        this.blackPaint = new Paint();
        this.blackPaint.setColor( Color.BLACK );
    }

    /**
     * Five slot widths plus both margins on each side; a 30-pixel digit with margins of m pixels
     * gives 150 + 4m. Text longer than five characters is drawn past this width.
     */
    private int getContentWidth() {
        return this.digits[0].getIntrinsicWidth() * 5 + MARGIN_OUTER * 2 + MARGIN_INNER * 2;
    }

    private int getContentHeight() {
        return this.digits[0].getIntrinsicHeight() + MARGIN_OUTER * 2 + MARGIN_INNER * 2;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        // The panel follows the content size, not the measured view size, so any extra area in a
        // larger view shows only the background colour.
        int width = this.getContentWidth();
        int height = this.getContentHeight();
        canvas.drawColor( 0xffBA9741 );
        canvas.drawRoundRect(
            new RectF( MARGIN_OUTER, MARGIN_OUTER, width - MARGIN_OUTER, height - MARGIN_OUTER ),
            DIPConvertor.dptopx( 4 ),
            DIPConvertor.dptopx( 4 ),
            this.blackPaint
        );

        if ( this.text == null ) return;

        int unitWidth = this.digits[0].getIntrinsicWidth();
        int unitHeight = this.digits[0].getIntrinsicHeight();
        for ( int i = 0; i < this.text.length(); i++ ) {
            Drawable digit;
            int ch = this.text.charAt( i );
            // The colon is centred inside a full slot so later characters keep their places: a
            // 10-pixel colon at index 2 in 20-pixel slots spans 45 to 55 pixels past the margins.
            if ( ch == ':' ) {
                digit = this.colon;
                int colonWidth = digit.getIntrinsicWidth();
                digit.setBounds(
                        MARGIN_OUTER + MARGIN_INNER + unitWidth * i + ( unitWidth - colonWidth ) / 2,
                        MARGIN_OUTER + MARGIN_INNER,
                        MARGIN_OUTER + MARGIN_INNER + unitWidth * i + unitWidth - ( unitWidth - colonWidth ) / 2,
                        MARGIN_OUTER + MARGIN_INNER + unitHeight
                );
            } else {
                // Any character other than a colon is taken as a digit and indexed by its offset
                // from '0'.
                digit = this.digits[ch - '0'];
                digit.setBounds(
                    MARGIN_OUTER + MARGIN_INNER + unitWidth * i,
                    MARGIN_OUTER + MARGIN_INNER,
                    MARGIN_OUTER + MARGIN_INNER + unitWidth * i + unitWidth,
                    MARGIN_OUTER + MARGIN_INNER + unitHeight
                );
            }
            digit.draw( canvas );
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // EXACTLY takes the given size, AT_MOST takes the content size capped by the limit, and
        // any other mode takes the content size; content width 150 under AT_MOST 100 gives 100,
        // cutting off the right of the drawing.
        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        int chosenWidth;
        int chosenHeight;

        if ( widthMode == MeasureSpec.EXACTLY ) {
            chosenWidth = widthSize;
        } else {
            int contentWidth = this.getContentWidth();
            if ( widthMode == MeasureSpec.AT_MOST ) {
                chosenWidth = Math.min( contentWidth, widthSize );
            } else {
                chosenWidth = contentWidth;
            }
        }
        if ( heightMode == MeasureSpec.EXACTLY ) {
            chosenHeight = heightSize;
        } else {
            int contentHeight = this.getContentHeight();
            if ( heightMode == MeasureSpec.AT_MOST ) {
                chosenHeight = Math.min( contentHeight, heightSize );
            } else {
                chosenHeight = contentHeight;
            }
        }
        this.setMeasuredDimension( chosenWidth, chosenHeight );
    }

    public String getText() {
        return this.text;
    }

    public void setText( String text ) {
        this.text = text;
        this.invalidate();
    }
}
