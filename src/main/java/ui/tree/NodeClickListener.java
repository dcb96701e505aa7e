/*
 * Callback that receives the tree node whose row was clicked.
 */
package ui.tree;

public interface NodeClickListener {
    void onNodeClick(TreeNode treeNode);
}
