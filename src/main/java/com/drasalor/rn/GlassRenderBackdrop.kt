package com.drasalor.rn

import android.graphics.Matrix
import android.graphics.RecordingCanvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.floor

internal class GlassRenderBackdrop private constructor(private val root: ViewGroup) {
  private val members = ArrayList<DrasalorGlassView>(8)

  private val nodes = ArrayList<RenderNode>(4)

  // Blurred slice per (cluster index, quantized sigma); all blurs of a cluster
  // draw the same recorded source node.
  private val blurs = HashMap<Long, Blur>()
  private val blurredThisFrame = HashSet<Long>(8)

  private val clusters = ArrayList<Cluster>(4)
  private val spare = ArrayList<Cluster>(4)
  private val holdsGlass = HashSet<View>(64)
  private val targets = ArrayList<RectF>(8)
  private val union = RectF()
  private val bounds = RectF()
  private val chain = ArrayList<View>(32)
  private val matrices = ArrayList<Matrix>(34)
  private val identity = Matrix()
  private val visibleRect = Rect()
  private var listening = false
  // Summed target area of the cluster being recorded, read by drawChildren.
  private var targetArea = 0f

  private val onPreDraw =
    ViewTreeObserver.OnPreDrawListener {
      refresh()
      // Returning true lets the frame draw.
      true
    }

  fun attach(view: DrasalorGlassView) {
    if (members.contains(view)) return
    members.add(view)
    if (listening) return
    root.viewTreeObserver.addOnPreDrawListener(onPreDraw)
    listening = true
  }

  fun detach(view: DrasalorGlassView) {
    if (!members.remove(view)) return
    if (members.isNotEmpty()) return

    if (listening) {
      val observer = root.viewTreeObserver
      // Removing a listener from a dead observer throws, hence the isAlive check.
      if (observer.isAlive) observer.removeOnPreDrawListener(onPreDraw)
      listening = false
    }
    // No members left: release the recorded display lists.
    nodes.forEach { it.discardDisplayList() }
    blurs.values.forEach { it.node.discardDisplayList() }
    blurs.clear()
    // This backdrop holds its root, so the weak key alone would never let either go.
    byRoot.remove(root)
  }

  // A member can be seen only if no ancestor up to the root is fully
  // transparent and part of it is on screen.
  private fun canBeSeen(m: View): Boolean {
    var v: View? = m
    while (v != null && v !== root) {
      if (v.alpha <= 0f) return false
      v = v.parent as? View
    }
    // False when the view is fully clipped by its ancestors or off screen.
    return m.getGlobalVisibleRect(visibleRect)
  }

  private fun matrixAt(depth: Int): Matrix {
    while (matrices.size <= depth) matrices.add(Matrix())
    return matrices[depth]
  }

  // Builds the view-to-root transform from layout offsets, parent scrolling and
  // view matrices; false if the view is not below the root.
  private fun rootMatrix(
    v: View,
    out: Matrix,
  ): Boolean {
    chain.clear()
    var ancestor: View = v
    while (ancestor !== root) {
      chain.add(ancestor)
      // The view has left the tree before reaching the root.
      ancestor = (ancestor.parent as? View) ?: return false
    }
    out.reset()
    // Walks from the root's child down, pre-concatenating so the view's own matrix applies first,
    // then its offset, then the parent's scroll.
    for (i in chain.indices.reversed()) {
      val c = chain[i]
      val parent = c.parent as View
      out.preTranslate(-parent.scrollX.toFloat(), -parent.scrollY.toFloat())
      out.preTranslate(c.left.toFloat(), c.top.toFloat())
      val matrix = c.matrix
      if (!matrix.isIdentity) out.preConcat(matrix)
    }
    return true
  }

  private fun hitsTarget(r: RectF): Boolean {
    if (!RectF.intersects(r, union)) return false
    for (t in targets) if (RectF.intersects(r, t)) return true
    return false
  }

  // Records one slice per cluster of overlapping members and hands each member
  // its blurred slice. Runs in the root's OnPreDraw.
  private fun refresh() {
    if (members.isEmpty()) return
    val rw = root.width
    val rh = root.height
    if (rw <= 0 || rh <= 0) return

    // Collect every ancestor of a glass view below the root; drawChildren
    // always records these.
    holdsGlass.clear()
    // Clusters from the last frame are recycled instead of reallocated.
    spare.addAll(clusters)
    clusters.clear()
    for (m in members) {
      var p = m.parent
      // add() returns false once an ancestor is already collected, so its own ancestors are in the
      // set too and the walk stops.
      while (p is View && p !== root && holdsGlass.add(p)) p = p.parent

      // Cleared before any skip, so only members placed in a cluster this frame want a slice.
      m.sliceWanted = false
      if (!m.isShown || m.width <= 0 || m.height <= 0) continue
      if (!canBeSeen(m) || !rootMatrix(m, m.rootMatrix)) continue

      val mapped = RectF(0f, 0f, m.width.toFloat(), m.height.toFloat())
      m.rootMatrix.mapRect(mapped)
      // The negative inset grows the rect by the blur margin; e.g. 100x40 with margin 8 becomes
      // 116x56.
      val margin = -GlassMath.marginPx(m.blurRadiusPx).toFloat()
      mapped.inset(margin, margin)
      // Clips to the root; false when nothing is on screen, so the member gets no slice.
      if (!mapped.intersect(0f, 0f, rw.toFloat(), rh.toFloat())) continue

      addToCluster(m, mapped)
      m.sliceWanted = true
    }
    if (clusters.isEmpty()) return

    while (nodes.size < clusters.size) nodes.add(RenderNode("drasalor-glass-backdrop"))
    // Surplus nodes drop their display lists but are kept for reuse.
    for (s in clusters.size until nodes.size) nodes[s].discardDisplayList()

    blurredThisFrame.clear()
    for (i in clusters.indices) {
      val c = clusters[i]
      val node = nodes[i]
      // Floor and ceil make the integer bounds cover the fractional rect; e.g. 10.4..50.2 becomes
      // 10..51.
      val left = floor(c.rect.left).toInt()
      val top = floor(c.rect.top).toInt()
      val right = ceil(c.rect.right).toInt()
      val bottom = ceil(c.rect.bottom).toInt()
      val w = right - left
      val h = bottom - top
      node.setPosition(left, top, right, bottom)

      targets.clear()
      targets.addAll(c.parts)
      union.set(c.rect)
      targetArea = c.area

      // endRecording in finally keeps the node from staying in recording state if drawing throws.
      val canvas = node.beginRecording(w, h)
      try {
        // Record what lies behind the cluster in root coordinates, clipped to
        // the cluster's bounds.
        canvas.translate(-left.toFloat(), -top.toFloat())
        canvas.clipRect(union)
        root.background?.draw(canvas)
        drawChildren(canvas, root, identity, 0)
      } finally {
        node.endRecording()
      }

      for (m in c.surfaces) {
        val blur = blurFor(i, m.blurRadiusPx, node, left, top, w, h)
        m.recordSlice(blur.node, left, top, blur.down)
      }
    }

    // Drop blurs that were not used this frame.
    if (blurs.size > blurredThisFrame.size) {
      blurs.keys
        .filterNot(blurredThisFrame::contains)
        .forEach { blurs.remove(it)?.node?.discardDisplayList() }
    }
  }

  private fun blurFor(
    i: Int,
    sigmaPx: Float,
    node: RenderNode,
    l: Int,
    t: Int,
    w: Int,
    h: Int,
  ): Blur {
    val blur = blurs.getOrPut(blurKey(i, sigmaPx)) { Blur(RenderNode("drasalor-glass")) }
    // A second member with the same cluster and quantized sigma reuses the slice already recorded
    // this frame.
    if (!blurredThisFrame.add(blurKey(i, sigmaPx))) return blur

    val down = GlassMath.downscaleFor(sigmaPx)
    if (blur.sigma != sigmaPx || blur.down != down) {
      // The blur runs on the downscaled copy, so sigma shrinks with it; e.g. sigma 24 at down 4
      // blurs with 6.
      val sigma = sigmaPx / down
      val effectRadius = GlassMath.effectRadiusForSigma(sigma)
      blur.node.setRenderEffect(
        RenderEffect.createColorFilterEffect(
          saturationFilter,
          RenderEffect.createBlurEffect(effectRadius, effectRadius, Shader.TileMode.CLAMP),
        ),
      )
      blur.sigma = sigmaPx
      blur.down = down
    }

    // Float division then ceil covers the whole slice; e.g. w 101, down 4 gives 26. At least 1
    // keeps the node non-empty.
    val bw = (ceil(w / down).toInt()).coerceAtLeast(1)
    val bh = (ceil(h / down).toInt()).coerceAtLeast(1)
    blur.node.setPosition(0, 0, bw, bh)
    val canvas = blur.node.beginRecording(bw, bh)
    try {
      // Scale is applied after translate, mapping root coordinates to the downscaled local space.
      canvas.scale(1f / down, 1f / down)
      canvas.translate(-l.toFloat(), -t.toFloat())
      canvas.drawRenderNode(node)
    } finally {
      blur.node.endRecording()
    }
    return blur
  }

  // Adds a member's rect to the cluster it overlaps; clusters that the rect
  // bridges are merged into the first one found.
  private fun addToCluster(
    m: DrasalorGlassView,
    r: RectF,
  ) {
    var target: Cluster? = null
    var i = 0
    while (i < clusters.size) {
      val c = clusters[i]
      if (!RectF.intersects(c.rect, r)) {
        i++
        continue
      }
      if (target == null) {
        target = c
        i++
        continue
      }
      // A rect bridging several clusters merges them all into the first, keeping clusters
      // disjoint.
      target.rect.union(c.rect)
      target.parts.addAll(c.parts)
      target.surfaces.addAll(c.surfaces)
      target.area += c.area
      // No i++ here: removeAt shifts the next cluster into slot i.
      clusters.removeAt(i)
      c.parts.clear()
      c.surfaces.clear()
      spare.add(c)
    }
    val cluster =
      target ?: (if (spare.isNotEmpty()) spare.removeAt(spare.size - 1) else Cluster()).also {
        it.rect.setEmpty()
        it.parts.clear()
        it.surfaces.clear()
        it.area = 0f
        clusters.add(it)
      }
    if (cluster.rect.isEmpty) cluster.rect.set(r) else cluster.rect.union(r)
    cluster.parts.add(r)
    cluster.surfaces.add(m)
    cluster.area += r.width() * r.height()
  }

  // Records the children of parent that reach the current cluster's targets or
  // hold glass, skipping glass views; groups are opened when GlassMath.shouldOpen
  // allows, otherwise drawn whole.
  private fun drawChildren(
    rc: RecordingCanvas,
    parent: ViewGroup,
    parentM: Matrix,
    depth: Int,
  ) {
    val scrollX = parent.scrollX.toFloat()
    val scrollY = parent.scrollY.toFloat()

    // Scope this group's clip and scroll translation.
    rc.save()
    // Scroll views clip their content even when clipChildren is off.
    if (parent.clipChildren || parent is ScrollView || parent is HorizontalScrollView) {
      rc.clipRect(0f, 0f, parent.width.toFloat(), parent.height.toFloat())
    }
    rc.translate(-scrollX, -scrollY)

    // Each child's bounds are mapped to root space with a scratch matrix per
    // depth, derived from the parent's transform.
    val m = matrixAt(depth)
    val count = parent.childCount
    for (i in 0 until count) {
      // Follows the parent's drawing order so overlapping children stack as on screen.
      val child = parent.getChildAt(parent.getChildDrawingOrder(i)) ?: continue
      if (child.visibility != View.VISIBLE) continue
      // Glass views are never part of a backdrop.
      if (child is DrasalorGlassView) continue
      if (child.width <= 0 || child.height <= 0) continue
      val alpha = child.alpha
      if (alpha <= 0f) continue
      val matrix = child.matrix

      // There is nothing to paint for this child unless it can hold glass or
      // its footprint reaches a target.
      m.set(parentM)
      // Same composition as rootMatrix, so bounds are in root space for hitsTarget.
      m.preTranslate(-scrollX, -scrollY)
      m.preTranslate(child.left.toFloat(), child.top.toFloat())
      if (!matrix.isIdentity) m.preConcat(matrix)
      bounds.set(0f, 0f, child.width.toFloat(), child.height.toFloat())
      m.mapRect(bounds)
      val holds = holdsGlass.contains(child)
      if (!holds && !hitsTarget(bounds)) continue

      val saved = rc.save()
      rc.translate(child.left.toFloat(), child.top.toFloat())
      if (!matrix.isIdentity) rc.concat(matrix)
      if (alpha < 1f) rc.saveLayerAlpha(null, (alpha * 255f).toInt())
      if (child is ViewGroup &&
        GlassMath.shouldOpen(holds, true, depth, bounds.width() * bounds.height(), targetArea)
      ) {
        // Draw the group's background, then its children one by one.
        child.background?.draw(rc)
        drawChildren(rc, child, m, depth + 1)
      } else {
        // Draw the child with its whole subtree.
        rc.translate(-child.scrollX.toFloat(), -child.scrollY.toFloat())
        child.draw(rc)
      }
      rc.restoreToCount(saved)
    }
    rc.restore()
  }

  /**
   * Sigma is quantized to 1/16 px; e.g. cluster 2, sigma 12.5 gives 2_000_000 + 200 = 2_000_200.
   * Keys stay distinct per cluster while sigmaPx * 16 is below 1_000_000.
   */
  private fun blurKey(
    cluster: Int,
    sigmaPx: Float,
  ): Long = cluster * 1_000_000L + (sigmaPx * 16f).toLong()

  private class Blur(
    val node: RenderNode,
  ) {
    // NaN never equals a float, so the first blurFor call always sets the render effect.
    var sigma = Float.NaN
    var down = 1f
  }

  /**
   * area sums the parts' areas, counting overlaps more than once.
   */
  private class Cluster {
    val rect = RectF()
    val parts = ArrayList<RectF>(4)
    val surfaces = ArrayList<DrasalorGlassView>(4)
    var area = 0f
  }

  companion object {
    // One backdrop per root, dropped when its last member detaches.
    private val byRoot = WeakHashMap<ViewGroup, GlassRenderBackdrop>()

    fun of(root: ViewGroup): GlassRenderBackdrop = byRoot.getOrPut(root) { GlassRenderBackdrop(root) }
  }
}
