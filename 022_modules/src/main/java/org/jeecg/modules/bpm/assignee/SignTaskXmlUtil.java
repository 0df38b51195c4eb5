/*
 * Reads BPMN XML strings with dom4j to answer questions about one node id. These include: whether
 * a userTask, callActivity or subProcess with that id has multi-instance loop settings; whether
 * the first task-like node reached along sequence flows is a multi-instance whose collection calls
 * flowUtil.stringToList(assigneeUserIdList); whether a userTask's taskExtendJson asks for its
 * assignee to be picked by the previous node; and whether the id belongs to a parallel gateway.
 * Each method parses the document itself with DOCTYPE declarations disallowed, first with GBK set
 * as the encoding and, if that read throws, again with a fresh reader without it. The direct
 * lookups scan only two levels below the root, while isAssignSignTask indexes the whole tree and
 * walks outgoing flows depth-first. The methods that parse report parse or processing errors as
 * false.
 */
package org.jeecg.modules.bpm.assignee;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jeecg.common.util.oConvertUtils;

/**
 * 识别当前任务是否是会签节点
 *
 */
@Slf4j
public class SignTaskXmlUtil {

    /**
     * 判断当前任务节点，是否具备多实例会签
     *
     * @param doc
     * @param taskkey
     * @return
     */
    public static boolean hasMultiInstanceTask(String doc, String taskkey) {
        Element root = null;
        try {
            Document document = null;
            try {
                SAXReader reader = new SAXReader();
                // With disallow-doctype-decl set, any document containing a DOCTYPE is rejected by
                // both attempts and ends in false.
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                reader.setEncoding("GBK");
                // The bytes come from String.getBytes with the platform default charset, not from
                // the encoding set on the reader.
                InputStream inputStream = new ByteArrayInputStream(doc.toString().getBytes());
                document = reader.read(inputStream);
            } catch (Exception e2) {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                InputStream inputStream = new ByteArrayInputStream(doc.toString().getBytes());
                document = reader.read(inputStream);
            }

            root = document.getRootElement();
            @SuppressWarnings("rawtypes")
            Iterator iter = root.elementIterator();
            // The scan covers the root's children (such as process elements) and their direct
            // children only, so tasks nested inside a subProcess are never examined here.
            while (iter.hasNext()) {
                Element element = (Element) iter.next();
                @SuppressWarnings("rawtypes")
                Iterator iterInner = element.elementIterator();
                while (iterInner.hasNext()) {
                    Element elementInner = (Element) iterInner.next();
                    // A matching id returns true only when the element has a
                    // multiInstanceLoopCharacteristics child. A match without one does not stop
                    // the loop, so scanning continues.
                    if ("userTask".equals(elementInner.getName())) {
                        Attribute leaderAttr = elementInner.attribute("id");

                        if ((leaderAttr != null) && leaderAttr.getValue().equals(taskkey)) {
                            Element e_adds = elementInner.element("multiInstanceLoopCharacteristics");
                            if (e_adds != null) {
                                return true;
                            }
                        }
                    }
                    if ("callActivity".equals(elementInner.getName())) {
                        Attribute leaderAttr = elementInner.attribute("id");
                        if ((leaderAttr != null) && leaderAttr.getValue().equals(taskkey)) {
                            Element e_adds = elementInner.element("multiInstanceLoopCharacteristics");
                            if (e_adds != null) {
                                return true;
                            }
                        }
                    }
                    if ("subProcess".equals(elementInner.getName())) {
                        Attribute leaderAttr = elementInner.attribute("id");
                        if ((leaderAttr != null) && leaderAttr.getValue().equals(taskkey)) {
                            Element e_adds = elementInner.element("multiInstanceLoopCharacteristics");
                            if (e_adds != null) {
                                return true;
                            }
                        }
                    }
                }
            }
            // Reached when no userTask, callActivity or subProcess with this id has multi-instance
            // settings, or no element has the id.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Failures in both parse attempts, or during the scan, also report false.
            return false;
        }
    }

    /**
     * 判断当前节点是否需要选人会签（从当前节点沿出线递归查找，遇 userTask、callActivity 或 subProcess 停止并判断，找不到返回 false）
     * <p>
     * 基于边索引（sourceRef → List&lt;targetRef&gt;）进行查找。
     *
     * @param doc     流程 BPMN XML
     * @param taskkey 起始节点 ID
     * @return 目标是否为选人会签节点
     */
    public static boolean isAssignSignTask(String doc, String taskkey) {
        if (oConvertUtils.isEmpty(doc) || oConvertUtils.isEmpty(taskkey)) {
            // Null or empty input returns false without parsing.
            return false;
        }
        try {
            // 解析 XML
            Document document;
            try {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                reader.setEncoding("GBK");
                InputStream is = new ByteArrayInputStream(doc.getBytes());
                document = reader.read(is);
            } catch (Exception e) {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                InputStream is = new ByteArrayInputStream(doc.getBytes());
                document = reader.read(is);
            }
            Element root = document.getRootElement();

            // 构建索引（递归扫描全部子元素，兼容 BPMN 命名空间）
            Map<String, Element> idMap = new HashMap<>();
            Map<String, List<String>> outgoing = new HashMap<>();
            long t0 = System.nanoTime();
            // Every descendant is indexed, so nodes inside subprocesses and flows at any depth are
            // included. Element names are matched by local name, so a namespace prefix on elements
            // does not matter.
            indexElements(root, idMap, outgoing);
            // This timing is used only for the debug log line.
            long buildCostMs = (System.nanoTime() - t0) / 1_000_000;
            log.debug("[递归查找选人会签节点] buildIndex cost={}ms", buildCostMs);
            // The full key list and edge list are built and written only when debug logging is on,
            // since building them costs time on large diagrams.
            if (log.isDebugEnabled()) {
                log.info("[递归查找选人会签节点] idMap.size={} keys={}", idMap.size(), idMap.keySet());
                StringBuilder sb = new StringBuilder();
                sb.append("outgoing(size=").append(outgoing.size()).append(") => ");
                for (Map.Entry<String, List<String>> e : outgoing.entrySet()) {
                    sb.append(e.getKey()).append(" -> ").append(e.getValue()).append("; ");
                }
                log.info("[递归查找选人会签节点] {}", sb.toString());
            }

            // One visited set is shared by the whole search, so each node is explored at most once
            // and cycles in the flow graph end.
            Set<String> visited = new HashSet<>();
            // The start node is checked first: if taskkey is itself a task-like node, the answer
            // is about that node, not its successors.
            return findSignNode(taskkey, idMap, outgoing, visited);
        } catch (Exception ex) {
            // Parse or traversal errors are logged with the key and reported as false.
            log.warn("isAssignSignTaskXml 解析异常 taskkey={}", taskkey, ex);
        }
        return false;
    }
    /**
     * 递归查找目标节点：若为 userTask、callActivity 或 subProcess，则返回其是否为选人会签节点；否则沿出线继续查找；找不到返回 false。
     */
    private static boolean findSignNode(String id,
                                        Map<String, Element> idMap,
                                        Map<String, List<String>> outgoing,
                                        Set<String> visited) {
        // visited.add returns false for an id already seen, which ends that branch and stops the
        // search looping through cycles.
        if (id == null || !visited.add(id)) {
            return false;
        }
        // The logged value counts nodes visited so far across all branches, not the length of the
        // current path.
        log.debug("[递归查找选人会签节点] depth={}", visited.size() - 1);

        Element el = idMap.get(id);
        // Ids missing from the index and elements of other types, such as gateways or events, fall
        // through to follow their outgoing flows.
        if (el != null) {
            String name = el.getName();
            // The first task-like node on a branch ends that branch. Without multi-instance
            // settings it gives false, but the caller still tries sibling flows. For example, a
            // gateway leading to a plain userTask and to a multi-instance task using
            // assigneeUserIdList returns true.
            if ("userTask".equals(name)) {
                Element mi = el.element("multiInstanceLoopCharacteristics");
                if (mi == null) {
                    return false;
                }
                return isAssigneeListLoop(mi);
            }
            if ("callActivity".equals(name) || "subProcess".equals(name)) {
                Element mi = el.element("multiInstanceLoopCharacteristics");
                if (mi == null) {
                    return false;
                }
                return isAssigneeListLoop(mi);
            }
        }

        // A node with no recorded outgoing flows, such as an end event, ends the branch with
        // false.
        List<String> outs = outgoing.get(id);
        if (outs == null || outs.isEmpty()) {
            return false;
        }
        // Outgoing flows are tried in document order, and the first branch that finds a matching
        // node returns true at once.
        for (String next : outs) {
            if (findSignNode(next, idMap, outgoing, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 递归（深度优先）扫描 XML 元素，构建 id → Element 以及 sourceRef → targetRef 列表 的索引。
     */
    private static void indexElements(Element parent,
                                      Map<String, Element> idMap,
                                      Map<String, List<String>> outgoing) {
        // The walk visits a node before its children, in document order. If ids repeat, the
        // element visited last stays in idMap.
        Iterator<?> it = parent.elementIterator();
        while (it.hasNext()) {
            Element child = (Element) it.next();
            Attribute idAttr = child.attribute("id");
            if (idAttr != null) {
                idMap.put(idAttr.getValue(), child);
            }
            // Only sequenceFlow elements with both sourceRef and targetRef become edges. Several
            // flows from one source keep document order in their list.
            if ("sequenceFlow".equals(child.getName())) {
                String sourceRef = child.attributeValue("sourceRef");
                String targetRef = child.attributeValue("targetRef");
                if (sourceRef != null && targetRef != null) {
                    outgoing.computeIfAbsent(sourceRef, k -> new ArrayList<>()).add(targetRef);
                }
            }
            indexElements(child, idMap, outgoing);
        }
    }

    /**
     * 判断节点是否为需要指定人的会签节点
     *
     * @param miElement
     * @return
     */
    public static boolean isAssigneeListLoop(Element miElement) {
        // 兼容带前缀的属性名（如 flowable:collection），无前缀时直接取 collection
        String expression = getCollectionExpression(miElement);
        log.info("【指定人会签检查】collection 属性值: {}", expression);
        // A multi-instance with no collection attribute counts as not needing chosen assignees.
        if (oConvertUtils.isEmpty(expression)) {
            return false;
        }
        // Stripping whitespace lets "${ flowUtil.stringToList( assigneeUserIdList ) }" match. The
        // second check also accepts the call inside other wrappers, e.g.
        // "#{flowUtil.stringToList(assigneeUserIdList)}".
        String normalized = expression.replaceAll("\\s+", "");
        return normalized.contains("${flowUtil.stringToList(assigneeUserIdList)}")
                || normalized.contains("flowUtil.stringToList(assigneeUserIdList)");
    }

    /**
     * 获取 multiInstanceLoopCharacteristics 元素上的 collection 属性值，兼容带命名空间前缀的写法。
     */
    private static String getCollectionExpression(Element miElement) {
        // A null element gives null, which the caller treats as false.
        if (miElement == null) {
            return null;
        }
        // The unprefixed attribute is tried first. Its value is returned only when non-empty;
        // otherwise prefixed forms are tried.
        String collection = miElement.attributeValue("collection");
        if (oConvertUtils.isNotEmpty(collection)) {
            return collection;
        }
        // Otherwise the first attribute whose qualified name ends in ":collection" is used, with
        // any prefix, e.g. flowable:collection.
        for (Object obj : miElement.attributes()) {
            Attribute attr = (Attribute) obj;
            String qn = attr.getQualifiedName();
            if (qn != null && qn.endsWith(":collection")) {
                return attr.getValue();
            }
        }
        return null;
    }

    /**
     * 判断节点是否需要由上一个节点指定的人进行审核
     * 该方法需要解析Xml文件才能获取到数据，对性能会有一定的影响
     * @param doc
     * @param taskKey
     * @return
     */
    public static boolean needAssignedByPreviousNode(String doc, String taskKey) {
        Element root = null;
        try {
            Document document = null;
            try {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                reader.setEncoding("GBK");
                InputStream inputStream = new ByteArrayInputStream(doc.toString().getBytes());
                document = reader.read(inputStream);
            } catch (Exception e2) {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                InputStream inputStream = new ByteArrayInputStream(doc.toString().getBytes());
                document = reader.read(inputStream);
            }

            root = document.getRootElement();
            @SuppressWarnings("rawtypes")
            Iterator iter = root.elementIterator();
            while (iter.hasNext()) {
                Element element = (Element) iter.next();
                @SuppressWarnings("rawtypes")
                Iterator iterInner = element.elementIterator();
                while (iterInner.hasNext()) {
                    Element elementInner = (Element) iterInner.next();
                    // Only userTask elements at the second level below the root are checked, with
                    // the same two-level scan as the multi-instance lookup.
                    if ("userTask".equals(elementInner.getName())) {
                        Attribute leaderAttr = elementInner.attribute("id");
                        if ((leaderAttr != null) && leaderAttr.getValue().equals(taskKey)) {
                            log.debug("【设置由上一个节点指定审批人的任务节点】needAssignedByPreviousNode task key is: {}", taskKey);
                            Element e_adds = elementInner.element("extensionElements");
                            if (e_adds != null) {
                                Element taskExtendJson = e_adds.element("taskExtendJson");
                                if (taskExtendJson != null) {
                                    String value = taskExtendJson.attributeValue("value");
                                    log.debug("taskExtendJson value: {}", value);
                                    /**
                                     * 读取任务节点扩展配置中的 isAssignedByPreviousNode 和 isEmptyAssignedByPreviousNode
                                     */
                                    if (value != null && value.contains("isAssignedByPreviousNode")) {
                                        JSONObject json = JSONObject.parseObject(value);
                                        Boolean isAssignedByPreviousNode = json.getBoolean("isAssignedByPreviousNode");
                                        Boolean isEmptyAssignedByPreviousNode = json.getBoolean("isEmptyAssignedByPreviousNode");

                                        /**
                                         * 需要指定审核人
                                         * 1、isAssignedByPreviousNode 和 isEmptyAssignedByPreviousNode 有一个设置为true
                                         */
                                        if ( (isAssignedByPreviousNode != null && isAssignedByPreviousNode ) ||
                                                (isEmptyAssignedByPreviousNode != null && isEmptyAssignedByPreviousNode) ){
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when no userTask with this key has taskExtendJson setting either flag to
            // true.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Parse failures, or failures while reading the extension JSON, are reported as false.
            return false;
        }

    }

    /**
     * 判断节点是否并行节点
     *
     * @param doc 流程图审核的XML
     * @param taskkey
     * @return
     */
    public static boolean isParallelGateway(String doc, String taskkey) {
        Element root = null;
        try {
            Document document = null;
            try {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                reader.setEncoding("GBK");
                InputStream inputStream = new ByteArrayInputStream(doc.toString().getBytes());
                document = reader.read(inputStream);
            } catch (Exception e2) {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                InputStream inputStream = new ByteArrayInputStream(doc.toString().getBytes());
                document = reader.read(inputStream);
            }

            root = document.getRootElement();
            @SuppressWarnings("rawtypes")
            Iterator iter = root.elementIterator();
            while (iter.hasNext()) {
                Element element = (Element)iter.next();
                @SuppressWarnings("rawtypes")
                Iterator iterInner = element.elementIterator();
                while (iterInner.hasNext()) {
                    Element elementInner = (Element)iterInner.next();
                    // Only parallelGateway elements at the second level below the root can match,
                    // so a task id, or a gateway nested inside a subProcess, gives false.
                    if ("parallelGateway".equals(elementInner.getName())) {
                        Attribute leaderAttr = elementInner.attribute("id");
                        if ((leaderAttr != null) && leaderAttr.getValue().equals(taskkey)) {

                            return true;

                        }
                    }
                }
            }
            // Reached when no parallel gateway at that level has the given id.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Parse failures in both attempts are reported as false, the same as "not a parallel
            // gateway".
            return false;
        }
    }

}
