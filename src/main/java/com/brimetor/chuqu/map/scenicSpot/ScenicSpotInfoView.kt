/*
 * Draws a map callout for one scenic spot: a white box with a tail reaching to the spot's marker,
 * holding the place image and name, plus an optional "TOP n" badge and a selection icon. `init`
 * stores the data and sizes the view in `updateSize`. It then starts a Glide load whose bitmap is
 * kept in `placeImageBitmap` and asks for layout and a redraw. `onMeasure` reports the padded size
 * that `updateSize` computed. Each `onDraw` rebuilds the outline in `calculatePoints` from screen
 * coordinates and the sizes from `updateSize`, so `init` has to run before the view is drawn.
 */
package com.brimetor.chuqu.map.scenicSpot

import plan.DistanceCalculator
import app.common.LogUtils
import app.common.RoundedCornerTransform
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.ScenicSpotData

/**
 * 单个标点的弹框
 */
class ScenicSpotInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    companion object {
        const val TAG = "ScenicSpotInfoView"
    }

    /**
     * Width of the tail where it meets the box, in raw pixels rather than dp; the two base points
     * sit half of it (12.5) on each side of the window's centre line.
     */
    private val space = 25f
    /**
     * Corner radius used by the CornerPathEffect on both the fill and the stroke paint, so every
     * polygon corner, including the tail tip, is drawn rounded.
     */
    private val radius = dp2px(8f)
    private val mTopTextPaint: Paint =
        Paint().apply {
            color = Color.WHITE
            textSize = dp2px(13f)
            isAntiAlias = true
        }

    private val mTopTextBgPaint = Paint().apply {
        isAntiAlias = true
    }

    /**
     * Fill paint for the outline polygon; it is drawn before the stroke so the border stays
     * visible on top.
     */
    private val paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        pathEffect = CornerPathEffect(radius)
        isAntiAlias = true
    }
    private val mBitmapPaint = Paint()

    private var mData: ScenicSpotData? = null

    /**
     * Outline vertices in view coordinates; rebuilt by `calculatePoints` on every draw and walked
     * in order by `onDraw` to build the path.
     */
    private var mPoints = mutableListOf<Point>()

    /**
     * Image delivered by the Glide target; null until the load completes, in which case the draw
     * methods skip the picture.
     */
    private var placeImageBitmap: Bitmap? = null

    private var drawStyle: EmptyDirection = EmptyDirection.TOP

    /**
     * Stroke width of the border; `updateSize` sets it to 2dp only for a selected spot outside
     * multi-select mode, otherwise 1dp, and it is also added twice to the measured width and
     * height.
     */
    private var borderSpace = dp2px(1f)

    private val strokePaint: Paint =
        Paint().apply {
            color = Color.parseColor("#FFD3D6E0")
            style = Paint.Style.STROKE
            strokeWidth = dp2px(1f)
            pathEffect = CornerPathEffect(radius)
            isAntiAlias = true
        }

    private val mTextPaint: Paint =
        Paint().apply {
            color = Color.parseColor("#FF333333")
            textSize = dp2px(11f)
            isAntiAlias = true
            typeface = ScenicSpotHelper.textTypeFace
        }

    /**
     * 此view的相机焦点坐标点
     */
    lateinit var centerPoint: Point
    /**
     * Corners of the info window in screen coordinates, from the window centre plus or minus half
     * its width and height; reassigned on every `calculatePoints` call.
     */
    lateinit var pLeftTop: Point
    lateinit var pRightTop: Point
    lateinit var pLeftBottom: Point
    lateinit var pRightBottom: Point

    /**
     * Pixel span of the window and marker together plus twice the border; `zeroPoint` is derived
     * from half of these values.
     */
    private var mWidth = 0
    private var mHeight = 0

    /**
     * Final measured size: `mWidth`/`mHeight` plus `mExtraPadding` on each side, which leaves room
     * for the selection icon drawn outside the box.
     */
    private var mRectWidth = 0
    private var mRectHeight = 0

    // 额外的宽高，为了把选择框也包含
    private var mExtraPadding = dp2px(4f).toInt()

    // 大的矩形框
    private var drawRect: Rect? = null

    /**
     * 此view的视图坐标零点
     */
    lateinit var zeroPoint: Point

    private val path: Path = Path()

    /**
     * Does nothing when no data is set; otherwise it rebuilds the tail-and-box outline,
     * `centerPoint`, `zeroPoint` and `drawRect` from the current screen positions.
     */
    private fun calculatePoints() {
        mPoints.clear()
        mData?.let { v ->
            val angle = DistanceCalculator.calculateAngle(
                v.screenPointX.toFloat(),
                v.screenPointY.toFloat(),
                v.infoWindow.screenPointX.toFloat(),
                v.infoWindow.screenPointY.toFloat()
            )
            pLeftTop =
                Point.of(
                    v.infoWindow.screenPointX - v.infoWindow.width / 2.0,
                    v.infoWindow.screenPointY - v.infoWindow.height / 2.0
                )
            pRightTop =
                Point.of(
                    v.infoWindow.screenPointX + v.infoWindow.width / 2.0,
                    v.infoWindow.screenPointY - v.infoWindow.height / 2.0
                )
            pLeftBottom =
                Point.of(
                    v.infoWindow.screenPointX - v.infoWindow.width / 2.0,
                    v.infoWindow.screenPointY + v.infoWindow.height / 2.0
                )
            pRightBottom =
                Point.of(
                    v.infoWindow.screenPointX + v.infoWindow.width / 2.0,
                    v.infoWindow.screenPointY + v.infoWindow.height / 2.0
                )
            // Marker strictly inside the window box: no tail is drawn, only the four corners with
            // the first one repeated so the path returns to its start.
            if (v.screenPointX > v.infoWindow.screenPointX - v.infoWindow.width / 2.0 && v.screenPointX < v.infoWindow.screenPointX + v.infoWindow.width / 2.0 && v.screenPointY > v.infoWindow.screenPointY - v.infoWindow.height / 2.0 && v.screenPointY < v.infoWindow.screenPointY + v.infoWindow.height / 2.0) {
                mPoints.add(pLeftTop)
                mPoints.add(pRightTop)
                mPoints.add(pRightBottom)
                mPoints.add(pLeftBottom)
                mPoints.add(pLeftTop)
            } else {
                // The outline starts at the marker and ends there again, so the closed path forms
                // a tail tip at the marker between two base points on one edge of the box.
                mPoints.add(Point.of(v.screenPointX, v.screenPointY))
                // The branch is picked by which 90-degree band the angle from
                // `DistanceCalculator.calculateAngle` (marker to window centre) falls in; each
                // band places the tail on a different edge.
                if (angle > 45 && angle <= 135) {
                    drawStyle = EmptyDirection.BOTTOM

                    // Tail leaves the top edge. With a window centre x of 200, the base points are
                    // at x 187 and 212 after truncation, and the corners are walked anticlockwise
                    // from left-top.
                    val pointCom = Point(
                        (v.infoWindow.screenPointX - space / 2).toInt(),
                        pLeftTop.y
                    )
                    mPoints.add(pointCom)

                    mPoints.add(pLeftTop)
                    mPoints.add(pLeftBottom)
                    mPoints.add(pRightBottom)
                    mPoints.add(pRightTop)
                    mPoints.add(
                        Point(
                            (v.infoWindow.screenPointX + space / 2).toInt(),
                            pRightTop.y
                        )
                    )
                } else if (angle > 135 && angle <= 225) {
                    // Tail leaves the right edge; its base points are 12.5 px above and below the
                    // window's centre y.
                    drawStyle = EmptyDirection.LEFT

                    val pointCom =
                        Point(pRightTop.x, (v.infoWindow.screenPointY - space / 2).toInt())
                    mPoints.add(pointCom)

                    mPoints.add(pRightTop)
                    mPoints.add(pLeftTop)
                    mPoints.add(pLeftBottom)
                    mPoints.add(pRightBottom)
                    mPoints.add(
                        Point(
                            pRightBottom.x,
                            (v.infoWindow.screenPointY + space / 2).toInt()
                        )
                    )
                } else if (angle > 225 && angle <= 315) {
                    // Tail leaves the bottom edge; the walk goes from right-bottom up and around
                    // to left-bottom.
                    drawStyle = EmptyDirection.TOP

                    val pointCom = Point(
                        (v.infoWindow.screenPointX + space / 2).toInt(),
                        pRightBottom.y
                    )
                    mPoints.add(pointCom)

                    mPoints.add(pRightBottom)
                    mPoints.add(pRightTop)
                    mPoints.add(pLeftTop)
                    mPoints.add(pLeftBottom)
                    mPoints.add(
                        Point(
                            (v.infoWindow.screenPointX - space / 2).toInt(),
                            pLeftBottom.y
                        )
                    )
                } else {
                    // Every other angle, including values at or below 45 and above 315, puts the
                    // tail on the left edge.
                    drawStyle = EmptyDirection.RIGHT

                    val pointCom = Point(
                        pLeftBottom.x,
                        (v.infoWindow.screenPointY + space / 2).toInt()
                    )
                    mPoints.add(pointCom)
                    mPoints.add(pLeftBottom)
                    mPoints.add(pRightBottom)
                    mPoints.add(pRightTop)
                    mPoints.add(pLeftTop)
                    mPoints.add(Point(pLeftTop.x, (v.infoWindow.screenPointY - space / 2).toInt()))
                }
                // Closing point; it equals the first point, so the tail tip is a real vertex
                // rather than a gap that `path.close` would have to fill.
                mPoints.add(Point.of(v.screenPointX, v.screenPointY))
            }

            // 取得所有点
            // 最大的边框矩阵 取最耳朵点和中心点的边框进行计算
            val centerX = (maxOf(
                maxOf(pRightTop.x, v.screenPointX.toInt()),
                pLeftTop.x
            ) + minOf(
                minOf(
                    pLeftTop.x,
                    v.screenPointX.toInt()
                ), pRightTop.x
            )) / 2
            // centerX above and centerY here are midpoints of the box that covers both the window and
            // the marker. For example, a window spanning x 100..300 with the marker at x 350 gives
            // (350 + 100) / 2 = 225.
            val centerY = (maxOf(
                maxOf(pRightTop.y, v.screenPointY.toInt()),
                pRightBottom.y
            ) + minOf(
                minOf(
                    pRightBottom.y,
                    v.screenPointY.toInt()
                ), pRightTop.y
            )) / 2
            // 获得焦点
            centerPoint = Point(centerX, centerY)

            // 相对此View中是所出的坐标零点 屏幕中的焦点与零点的偏移量
            zeroPoint = Point(
                centerPoint.x - mWidth / 2 + borderSpace.toInt() - borderSpace.toInt() - mExtraPadding,
                centerPoint.y - mHeight / 2 + borderSpace.toInt() - borderSpace.toInt() - mExtraPadding
            )

            // 转换这几个点
            val p1 = pLeftTop.absolute2View(zeroPoint)
            // `drawRect` is the window box alone, without the tail, converted with `absolute2View`
            // against the same `zeroPoint` as the outline; all content drawing is positioned from
            // its left and top.
            val p2 = pRightBottom.absolute2View(zeroPoint)
            drawRect = Rect(p1.x, p1.y, p2.x, p2.y)

            // The corners are converted again, so `mPoints` holds view coordinates while
            // `pLeftTop` and the other corner fields stay in screen coordinates.
            mPoints = mPoints.map {
                it.absolute2View(zeroPoint)
            }.toMutableList()
        }
    }

    /**
     * Converts dp to pixels using the display density, so the result varies per device.
     */
    private fun dp2px(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    /**
     * 画TOP
     */
    private fun drawTop(canvas: Canvas, data: ScenicSpotData) {
        // The name can use the full window width minus both borders because the top image sits
        // above the text rather than beside it.
        val width = (data.infoWindow.width - borderSpace * 2).toInt()
        val staticLayout = StaticLayout.Builder.obtain(
            data.placeName,
            0,
            data.placeName.length,
            TextPaint(mTextPaint),
            width
        )
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .setMaxLines(2)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()

        // Height covers at most two lines, matching `setMaxLines(2)`; it is used as the clip so
        // nothing outside those lines is drawn.
        val height = if (staticLayout.lineCount > 1) {
            staticLayout.getLineBottom(1) - staticLayout.getLineTop(0)
        } else {
            staticLayout.getLineBottom(0) - staticLayout.getLineTop(0)
        }

        canvas.save()
        // Text starts 64dp down, just under the 60dp top image that is drawn at a 2dp inset.
        canvas.translate(
            drawRect!!.left + dp2px(2f),
            drawRect!!.top + dp2px(64f)
        )
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        staticLayout.draw(canvas)
        canvas.restore()

        // 绘制图
        placeImageBitmap?.let {
            // 和地点类型相同的高度四方形的尺寸
            canvas.drawBitmap(
                it,
                drawRect!!.left + dp2px(2f),
                drawRect!!.top + dp2px(2f),
                mBitmapPaint
            )
        }

        // The gradient spans 65dp for `topNum` 10 and 58dp otherwise, while the badge is always
        // 65dp wide; CLAMP fills the remaining 7dp on shorter badges with the end colour.
        mTopTextBgPaint.shader = LinearGradient(
            drawRect!!.left + dp2px(2f),
            0f,
            drawRect!!.left + dp2px(2f) + dp2px(if (data.topNum == 10) 65f else 58f),
            0f,
            intArrayOf(
                Color.parseColor("#FFFFC750"),
                Color.parseColor("#FFFF4F22"),
            ),
            null,
            Shader.TileMode.CLAMP
        )

        // 画top框
        canvas.drawRoundRect(
            drawRect!!.left + dp2px(2f),
            drawRect!!.top + dp2px(2f),
            drawRect!!.left + dp2px(2f) + dp2px(65f),
            drawRect!!.top + dp2px(2f) + dp2px(15f),
            dp2px(8f),
            dp2px(8f),
            mTopTextBgPaint
        )

        // This text is drawn 18dp from the left edge, which leaves room for the top icon drawn at
        // 2dp.
        val topName = "TOP ${data.topNum}"

        // top部分的文本
        val topLayout = StaticLayout.Builder.obtain(
            topName,
            0,
            topName.length,
            TextPaint(mTopTextPaint),
            dp2px(65f).toInt()
        )
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .setMaxLines(2)
            .build()
        // The save/restore pair keeps the translate from shifting the icon drawn after it.
        canvas.save()
        // 写topnum
        canvas.translate(
            drawRect!!.left + dp2px(18f),
            drawRect!!.top + dp2px(2f)
        )
        topLayout.draw(canvas)
        canvas.restore()

        // top icon
        val topIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_map_poi_top)
        // The icon is decoded from resources on every draw and is painted last, so it lies above
        // the badge.
        canvas.drawBitmap(
            topIcon,
            drawRect!!.left + dp2px(2f),
            drawRect!!.top.toFloat(),
            mBitmapPaint
        )
    }

    /**
     * 画正常的样式 除了top以外
     */
    private fun drawNormal(canvas: Canvas, data: ScenicSpotData) {
        // 完整文本的宽度
        val width =
            (data.infoWindow.width - dp2px(36f) - borderSpace * 2).toInt()
        // Width excludes 36dp on the left: the 28dp image sits at a 4dp inset, ending at 32dp, and
        // 4dp more separates it from the text.
        val staticLayout = StaticLayout.Builder.obtain(
            data.placeName,
            0,
            data.placeName.length,
            TextPaint(mTextPaint),
            width
        )
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setMaxLines(2)
            .build()

        // 文本的高度
        val height: Int
        // 文本中心点在Rect中的偏移量
        val centerOffsetY: Float
        // A two-line name starts at the top edge. A single line is moved down by half its own
        // height, so with a 14px line it starts at 7px + 2dp.
        if (staticLayout.lineCount > 1) {
            height = staticLayout.getLineBottom(1) - staticLayout.getLineTop(0)
            centerOffsetY = 0f
        } else {
            height = staticLayout.getLineBottom(0) - staticLayout.getLineTop(0)
            centerOffsetY = (height * 0.5).toFloat()
        }

        canvas.save()
        // Drawn in a translated, clipped space that only this text uses; restore undoes it before
        // the image is placed.
        canvas.translate(
            drawRect!!.left + dp2px(36f),
            drawRect!!.top + centerOffsetY + dp2px(2f)
        )
        canvas.clipRect(0f, 0f, width.toFloat(), height.toFloat())

        // 写文本
        staticLayout.draw(canvas)
        canvas.restore()
        // 绘制图
        placeImageBitmap?.let {
            // 和地点类型相同的高度四方形的尺寸
            canvas.drawBitmap(
                it,
                drawRect!!.left + dp2px(4f),
                drawRect!!.top + dp2px(4f),
                mBitmapPaint
            )
        }
    }

    /**
     * 绘制选择后的颜色(右上角的透明背景下的图片)
     */
    private fun drawSelectImage(canvas: Canvas, data: ScenicSpotData) {
        // Chooses the on or off icon from `isSelect`; it is decoded on every draw.
        val selectIcon = if (data.isSelect) {
            // 选中
            BitmapFactory.decodeResource(resources, R.mipmap.ic_map_poi_select_on)
        } else {
            // 未选中
            BitmapFactory.decodeResource(resources, R.mipmap.ic_map_poi_select_off)
        }
        // Placed in the padding outside the box, at the view's own top-left corner, because
        // `drawRect` is inset by `mExtraPadding` from the view origin.
        canvas.drawBitmap(
            selectIcon,
            (drawRect!!.left - mExtraPadding).toFloat(),
            (drawRect!!.top - mExtraPadding).toFloat(),
            mBitmapPaint
        )
    }

    /**
     * 更新大小用于调用onMeasure使用
     */
    private fun updateSize() {
        LogUtils.logInfo(TAG, "id:" + mData?.id + ",updateSize")
        // Without data the sizes stay unchanged, and `onMeasure` then falls back to the default
        // measurement.
        mData?.let { v ->
            borderSpace = if (v.multiSelect) {
                dp2px(1f)
            } else {
                // 非列表选择模式
                if (v.isSelect) {
                    dp2px(2f)
                } else {
                    dp2px(1f)
                }
            }
            // Horizontal span from the leftmost to the rightmost of the marker x and the window's
            // two side edges. For example, edges at 100 and 300 with the marker at 350 give 250,
            // plus twice the border width.
            mWidth = abs(
                (max(
                    max(
                        v.screenPointX,
                        v.infoWindow.screenPointX + v.infoWindow.width / 2.0
                    ),
                    max(
                        v.screenPointX,
                        v.infoWindow.screenPointX - v.infoWindow.width / 2.0
                    )
                ) - min(
                    min(
                        v.screenPointX,
                        v.infoWindow.screenPointX + v.infoWindow.width / 2.0
                    ),
                    min(
                        v.screenPointX,
                        v.infoWindow.screenPointX - v.infoWindow.width / 2.0
                    )
                )).toInt()
            ) + borderSpace.toInt() * 2
            // Adds `mExtraPadding` on both sides; `onMeasure` reports this value.
            mRectWidth = mWidth + mExtraPadding * 2
            // Same span calculation vertically, using the marker y and the window's top and bottom
            // edges.
            mHeight = abs(
                (max(
                    max(
                        v.screenPointY,
                        v.infoWindow.screenPointY + v.infoWindow.height / 2.0
                    ),
                    max(
                        v.screenPointY,
                        v.infoWindow.screenPointY - v.infoWindow.height / 2.0
                    )
                ) - min(
                    min(
                        v.screenPointY,
                        v.infoWindow.screenPointY + v.infoWindow.height / 2.0
                    ),
                    min(
                        v.screenPointY,
                        v.infoWindow.screenPointY - v.infoWindow.height / 2.0
                    )
                )).toInt()
            ) + borderSpace.toInt() * 2
            mRectHeight = mHeight + mExtraPadding * 2
            LogUtils.logInfo(TAG, "mRectWidth:$mRectWidth,mRectHeight:$mRectHeight")
        }
    }

    /**
     * The order matters: the data must be stored before `updateSize` and `updateBitmap` read it,
     * and the layout request comes after the new sizes exist.
     */
    fun init(
        data: ScenicSpotData,
        onBitmapLoaded: () -> Unit
    ) {
        LogUtils.logInfo(TAG, "id:" + mData?.id + ",init")
        this.mData = data
        updateSize()
        updateBitmap(onBitmapLoaded)
        requestLayout()
        invalidate()
    }

    private fun updateBitmap(
        onBitmapLoaded: () -> Unit
    ) {
        mData?.let { v ->
            val isTop = v.topNum <= 10 && v.topNum > 0
            // Top entries (topNum 1 to 10) use an 81x60dp banner image; all others use a 28x28dp
            // square.
            val imgWidth = if (!isTop) {
                dp2px(28f)
            } else {
                dp2px(81f)
            }
            val imgHeight = dp2px(if (isTop) {
                60f
            } else {
                28f
            })
            val cornerRadius = dp2px(6f)
            // The callback is called once straight away, before the request starts, and again each
            // time a bitmap is delivered.
            onBitmapLoaded.invoke()
            // With a blank `placeImage`, the load falls back to a drawable from the location type:
            // the rect variant for top entries and the round variant otherwise.
            Glide.with(context)
                .asBitmap()
                .load(
                    if (v.placeImage.isBlank()) {
                        val type = LocationTypeUtils.getLocationTypeByKey(v.type)
                        if (isTop) {
                            type.rectDrawable
                        } else {
                            type.roundDrawable
                        }
                    } else {
                        v.placeImage
                    }
                )
                .apply(
                    RequestOptions()
                        .override(imgWidth.toInt(), imgHeight.toInt())
                        .transform(CenterCrop())
                        .transform(
                            RoundedCornerTransform(
                                cornerRadius,
                                cornerRadius,
                                if (isTop) 0f else cornerRadius,
                                if (isTop) 0f else cornerRadius
                            )
                        )
                )
                .into(object : CustomTarget<Bitmap>() {
                    // Stores the bitmap for the next draw and requests layout, then tells the
                    // caller through the callback.
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        placeImageBitmap = resource
                        requestLayout()
                        onBitmapLoaded.invoke()
                    }

                    // Nothing to release on clear; `placeImageBitmap` keeps the last delivered
                    // bitmap.
                    override fun onLoadCleared(placeholder: Drawable?) {}

                })
        }
    }

    /**
     * Every frame recomputes the outline from the data, draws the fill, then the border, then the
     * content for the top or normal style, and finally the selection icon in multi-select mode.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        LogUtils.logInfo(TAG, "id:" + mData?.id + ",onDraw")
        // The path is reset before the null check, so a view without data draws nothing.
        path.reset()
        mData?.let { v ->
            LogUtils.logInfo("infoview", "isSelect:${v.isSelect}")
            calculatePoints()
            // 设置标点边框颜色
            strokePaint.color = if (v.multiSelect) {
                Color.parseColor("#FFD3D6E0")
            } else {
                // 非列表选择模式
                if (v.isSelect) {
                    Color.parseColor("#757DFF")
                } else {
                    Color.parseColor("#FFD3D6E0")
                }
            }
            // Border width follows `borderSpace`, so a selected spot gets both the highlight
            // colour and a 2dp stroke.
            strokePaint.strokeWidth = borderSpace
            // Path order: move to the first point, draw lines to each following point, and close
            // on the last one; with one point only the close runs.
            mPoints.apply {
                if (isNotEmpty()) {
                    forEachIndexed { index, point ->
                        if (index == size - 1) {
                            path.lineTo(point.x.toFloat(), point.y.toFloat())
                            path.close()
                        } else {
                            if (index == 0) {
                                path.moveTo(point.x.toFloat(), point.y.toFloat())
                            } else {
                                path.lineTo(point.x.toFloat(), point.y.toFloat())
                            }
                        }
                    }
                }
            }
            // The fill is drawn first so the stroke covers its edge; both paints round the polygon
            // corners the same way.
            canvas.drawPath(path, paint)
            canvas.drawPath(path, strokePaint)
            // `drawRect` is null until `calculatePoints` has run with data, so content is skipped
            // until then.
            drawRect?.let {
                // 绘制文本和事件相关的图片
                if (v.topNum <= 10 && v.topNum >= 1) {
                    // top样式
                    drawTop(canvas, v)
                } else {
                    // 普通点评
                    drawNormal(canvas, v)
                }
            }

            // In multi-select mode the icon is drawn last so it lies above the box.
            if (v.multiSelect) {
                // 多选的状态下绘制选择的状态图片
                drawSelectImage(canvas, v)
            }
        }
    }

    /**
     * Keeps the default measurement until data exists, then uses the padded size from
     * `updateSize`, ignoring the parent's constraints.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        LogUtils.logInfo(
            TAG,
            "id:" + mData?.id + ",widthMeasureSpec:$mRectWidth,$mRectHeight"
        )
        // 根据计算出的尺寸
        if (mData!=null) {
            setMeasuredDimension(mRectWidth, mRectHeight)
        }
    }
}
