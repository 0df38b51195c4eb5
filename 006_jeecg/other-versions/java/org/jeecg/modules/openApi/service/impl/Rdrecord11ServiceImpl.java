/*
 * Reads one rdrecord11 document, found by its cCode, through the third SenYu data source and
 * serves it in two ways. getRdrecord returns the header row with its detail rows nested under key
 * b. getRdrecordToPrint reads layout numbers from the pda_setting dictionary, queries joined
 * detail rows, draws label PNGs into an imagePrint folder under the home directory, and hands the
 * file paths to oConvertUtils.print. Both methods accept only account set 103, and both place the
 * code into SQL text after doubling its single quotes.
 */
package org.jeecg.modules.openApi.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileSystemView;

import org.jeecg.modules.openApi.service.IRdrecord11Service;
import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.jeecg.modules.system.entity.SysDictItem;
import org.jeecg.modules.system.mapper.SysDictItemMapper;
import org.jeecg.modules.system.util.JsonChangeUtils;
import org.jeecg.modules.system.util.oConvertUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Rdrecord11ServiceImpl implements IRdrecord11Service {

    /**
     * Runs the raw SQL for both methods; every read here uses the queryForList form without bound
     * arguments.
     */
    @Autowired
    private ISenYuDataSourceThree senYuDataSourceThree;

    /**
     * Source of the pda_setting dictionary items that hold the split size and the image layout.
     */
    @Autowired
    private SysDictItemMapper sysDictItemMapper;

    @Override
    public JSONObject getRdrecord(String org1,String cCode) throws Exception {
        JSONObject resultJson = new JSONObject();
        // 单引号转义，防止SQL注入
        String safeCode = String.valueOf(cCode).replace("'", "''");
        // top 1 caps the header at one row even when the join to rdrecords11 matches several, so
        // only one detail line's cDefine22 comes back.
        String hsql = "select top 1  a.ccode,c.cVenName,a.cMPoCode,a.dDate,b.cDefine22,d.cWhName From  rdrecord11 a  left join rdrecords11 b on a.id=b.id left join  Vendor c on a.cVenCode=c.cVenCode left join Warehouse d on a.cWhCode=d.cWhCode where a.cCode='"+safeCode+"'";
        // An inner join is used here, so a header with no detail lines yields an empty list.
        String bsql = "select b.cbatch,b.cbatchproperty9,b.iquantity,b.cdefine26,b.cinvcode,b.cfree4,b.cfree1,b.cfree6  From  rdrecord11 a   join rdrecords11 b on a.id=b.id where a.cCode='"+safeCode+"'";
        // Both queries are built before this check, and a null org1 throws NullPointerException
        // here instead of the account message.
        if (org1.equals("103")) {
            List<Map<String, Object>> hresult = senYuDataSourceThree.queryForList(hsql);
            List<Map<String, Object>> bresult = senYuDataSourceThree.queryForList(bsql);
            // Because of top 1 the header list holds zero or one rows, so this test means the
            // header exists and has at least one detail line; either one missing leads to the same
            // exception.
            if (hresult.size()==1&&bresult.size()!=0) {
                // The single header row becomes the result and the detail list is attached under
                // b, e.g. {ccode:..., cVenName:..., b:[{cbatch:...}, ...]}.
                resultJson = JsonChangeUtils.toJSONObject(hresult).get(0);
                resultJson.put("b", JsonChangeUtils.toJSONObject(bresult));
                return resultJson;
            } else {
                throw new Exception(cCode + "单号查询有误,请确认数据！");
            }
        } else {
            throw new Exception("账套号不是103,请确认！");
        }
    }

    @Override
    public JSONObject getRdrecordToPrint(String org1, String cCode) throws Exception {
        JSONObject resultJson = new JSONObject();

        SysDictItem sysDictItemBySplit =null;

        SysDictItem sysDictItemByPrint =null;

        // When items share a text, the later one in this list wins, because each match overwrites
        // the earlier one.
        List<SysDictItem> listSysDictItem = sysDictItemMapper.selectItemsByMaincode("pda_setting");
        //1.读取打印参数
        for (SysDictItem item : listSysDictItem) {
            // Items are matched by their text, not their value; an item with a null text throws
            // NullPointerException here.
            if(item.getItemText().equals("print_split_sum")){
                sysDictItemBySplit = item;
            } else  if(item.getItemText().equals("print_imageParam")){
                sysDictItemByPrint = item;
            }
        }

        // Both settings are required, and a missing one stops the method before any query runs or
        // any file is written.
        if(null==sysDictItemBySplit || null==sysDictItemByPrint){
            throw new Exception("获取打印参数失败,请检查字典配置-PDA设置！");
        }else {
            //每张标签对应的数量
            int splitNum = Integer.parseInt(sysDictItemBySplit.getItemValue());

            //图片宽高、二维码宽高、文字起点、二维码X坐标、行间距、字号
            String[] printParam = sysDictItemByPrint.getItemValue().split(",");

            // The layout value needs at least nine comma-separated integers in this order. Fewer
            // entries throw ArrayIndexOutOfBoundsException, and spaces or non-digits throw
            // NumberFormatException.
            int backImageWidth = Integer.parseInt(printParam[0]);
            int backImageHeight = Integer.parseInt(printParam[1]);

            int qrWidth = Integer.parseInt(printParam[2]);
            int qrHeight = Integer.parseInt(printParam[3]);

            int x_text = Integer.parseInt(printParam[4]);
            int y_text = Integer.parseInt(printParam[5]);

            int x_image = Integer.parseInt(printParam[6]);
            int spacing = Integer.parseInt(printParam[7]);
            int fintSize = Integer.parseInt(printParam[8]);
            //获取桌面路径
            FileSystemView fsv = FileSystemView.getFileSystemView();
            // Labels go to an imagePrint folder under the FileSystemView home directory of the
            // process running the service.
            File com = fsv.getHomeDirectory();
            String finalPath = com.getPath()+"/imagePrint";
            File file = new File(finalPath.replaceAll("\\\\","/"));
            // Only the last folder level is created; if creation fails, ImageIO.write below throws
            // for the first label.
            if (!file.exists() && !file.isDirectory()) {
                file.mkdir();
            }
            // 单引号转义，防止SQL注入
            String safeCode = String.valueOf(cCode).replace("'", "''");
            // The Chinese column aliases are the keys the label code reads back (数量, 缸号, 下游订单 and
            // so on), so renaming an alias needs the matching change below. 描述 is a fixed literal,
            // not a column.
            String sql = "select  a.csysbarcode  as 缸单条码,c.cCusCode as 客户,b.cBatch as 缸号,e.cVenName as 供应商,b.cbatchproperty9 as 染厂色号,d.cVenCode as 接收方,b.iQuantity as 数量,b.csocode as 上游订单,b.cdefine26 as 匹数,b.comcode as 下游订单,f.cInvName as 物料,a.cCode as 发货单,'描述' as 描述 From rdrecord11 a left join  rdrecords11 b on a.id=b.id left join SO_SOMain c on  b.csocode=c.csocode left join OM_MOMain d on b.comcode=d.cCode left join  Vendor e on a.cVenCode=e.cVenCode left join  Inventory f on b.cInvCode=f.cInvCode where  a.cCode='"+safeCode+"'";
            if (org1.equals("103")) {
                List<Map<String, Object>> result = senYuDataSourceThree.queryForList(sql);
                // An unknown code throws here, before any image is written.
                if(result.size()==0){
                    throw new Exception(cCode + "单号查询有误,请确认数据！");
                }else {
                    List<JSONObject> pljf = JsonChangeUtils.toJSONObject(result);
                    //把一个缸单拆成多个缸单
                    int sum = 0;
                    // serialNum runs across all rows, so 1.png, 2.png and so on are unique within
                    // one call; the next call reuses and overwrites the same names.
                    int serialNum = 0;
                    List<String> pathList = new ArrayList<>();
                    for (int i = 0; i < pljf.size(); i++) {
                        JSONObject onejson = pljf.get(i);
                        // Label count is quantity divided by the split size at scale 0 with
                        // rounding mode 0 (ROUND_UP). Quantity 250 with split 100 gives 2.5,
                        // rounded up to 3 labels, and quantity 0 gives none. A split of 0 throws
                        // ArithmeticException and a null 数量 throws NullPointerException. Every
                        // label for a row has the same content; the quantity is not divided among
                        // them.
                        int num = onejson.getBigDecimal("数量").divide(new BigDecimal(splitNum),0, 0).intValue();
                        sum+=num;
                        for (int j = 0; j < num; j++) {
                            serialNum+=1;
                            String newFilePath = finalPath+"/" +serialNum+".png";
                            pathList.add(newFilePath);
                            // The QR code encodes the whole row as JSON text, so every queried
                            // column ends up in it.
                            BufferedImage bufferedImage = oConvertUtils.getBufferedImage(onejson.toJSONString(), qrWidth, qrHeight);

                            BufferedImage backImage = new BufferedImage(backImageWidth, backImageHeight, BufferedImage.TYPE_INT_RGB);

                            Graphics2D backGraphics = backImage.createGraphics();

                            // 设置背景图片的 0，0 点坐标
                            backGraphics.setClip(0, 0, backImageWidth, backImageHeight);

                            // 设置背景颜色，可以不设，背景为黑色
                            backGraphics.setColor(Color.white);

                            // 制定一个区域用背景填充
                            backGraphics.fillRect(0, 0, backImageWidth, backImageHeight);

                            // 设置画笔颜色，即字体颜色
                            backGraphics.setColor(Color.black);

                            //定义字体
                            Font font = new Font("宋体", Font.BOLD, fintSize);

                            backGraphics.setFont(font);

                            backGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            // Text baselines sit at y_text + k × (spacing + fintSize) for k = 0 to
                            // 7; with y_text 30, spacing 5 and size 16 they fall at 30, 51, 72 and
                            // so on up to 177.
                            backGraphics.drawString("缸号:"+onejson.getString("缸号"), x_text , y_text+ (fintSize*0));
                            backGraphics.drawString("委外订单号:"+onejson.getString("下游订单"), x_text , y_text+ ((spacing+fintSize)*1));
                            backGraphics.drawString("匹数:"+onejson.getString("匹数"), x_text , y_text+ ((spacing+fintSize)*2));
                            backGraphics.drawString("物料:"+onejson.getString("物料"), x_text , y_text+ ((spacing+fintSize)*3));
                            backGraphics.drawString("描述:"+onejson.getString("描述"), x_text , y_text+ ((spacing+fintSize)*4));
                            // This line is drawn as a label only, with no value after it.
                            backGraphics.drawString("关键属性:", x_text , y_text+ ((spacing+fintSize)*5));
                            backGraphics.drawString("供应商:"+onejson.getString("供应商"), x_text , y_text+ ((spacing+fintSize)*6));
                            backGraphics.drawString("接收方:"+onejson.getString("接收方"), x_text , y_text+ ((spacing+fintSize)*7));
                            // The QR image is placed one spacing below the last baseline and drawn
                            // at its own size; with the numbers above, its top edge is at 30 + 5 +
                            // 147 = 182. Anything past the background size is cut off by the clip.
                            backGraphics.drawImage(bufferedImage, x_image, y_text + spacing+ ((spacing+fintSize)*7), bufferedImage.getWidth(), bufferedImage.getHeight(), null);
                            // The graphics context is released before the image is encoded.
                            backGraphics.dispose();

                            File outputfile = new File(newFilePath);
                            // An existing file with the same name is replaced.
                            ImageIO.write(backImage, "PNG", outputfile);

                        }
                    }

                    // Printing starts only after every label file is written, and the paths are
                    // passed in creation order.
                    oConvertUtils.print(pathList);
                    // The response holds only b, the queried rows; the image paths are not
                    // returned.
                    resultJson.put("b", JsonChangeUtils.toJSONObject(result));
                }
            }else{
                throw new Exception("账套号不是103,请确认！");
            }
        }
        return resultJson;
    }
}
